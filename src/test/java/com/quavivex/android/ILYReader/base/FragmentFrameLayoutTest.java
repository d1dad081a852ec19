/*
 * Checks that FragmentFrameLayout shows one adapter page at a time as a fragment, hides the
 * others, and keeps its current position when given a new adapter. The adapter built by pages
 * returns a new empty Fragment for each of three positions. The fragments are looked up in the
 * manager by an "android:switcher:" tag made from the layout id and the position.
 */
package com.quavivex.android.ILYReader.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentFrameLayoutTest {

    private static FragmentFrameAdapter pages(FragmentManager fm) {
        return new FragmentFrameAdapter(fm) {
            @Override
            public Fragment getFragment(int position) {
                return new Fragment();
            }

            @Override
            public int getFragmentCount() {
                return 3;
            }
        };
    }

    @Test
    public void showsOnePageAndKeepsThePositionWhenTheAdapterIsReplaced() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentFrameLayout layout = new FragmentFrameLayout(activity);
        // The id goes into each fragment tag, so 42 gives tags such as "android:switcher:42:1".
        layout.setId(42);
        activity.setContentView(layout);
        FragmentManager fm = activity.getSupportFragmentManager();
        // -1 means no page has been shown yet.
        assertEquals(-1, layout.getCurrentPosition());

        layout.setFrameAdapter(pages(fm));
        layout.setCurrentItem(0);
        layout.setCurrentItem(1);
        Fragment first = fm.findFragmentByTag("android:switcher:42:0");
        Fragment second = fm.findFragmentByTag("android:switcher:42:1");
        assertTrue(first.isHidden());
        assertFalse(second.isHidden());

        // a rebind sets a new adapter and shows the kept page again, reusing its fragment
        layout.setFrameAdapter(pages(fm));
        assertEquals(1, layout.getCurrentPosition());
        layout.setCurrentItem(layout.getCurrentPosition());
        // Only pages 0 and 1 were ever shown, so there are exactly two fragments; page 2 never got
        // one.
        assertEquals(2, fm.getFragments().size());
        assertFalse(second.isHidden());
    }
}
