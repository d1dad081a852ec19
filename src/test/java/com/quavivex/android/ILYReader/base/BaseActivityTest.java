package com.quavivex.android.ILYReader.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    public static class InjectedActivity extends BaseActivity {
        @FieldOption(clickable = true)
        private ImageView iv_return;
        @FieldOption
        private TextView tv_title;
        View clicked;

        @Override
        protected View createContentView(ViewGroup parent, Bundle savedInstanceState) {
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
        activity.iv_return.performClick();
        assertSame(activity.iv_return, activity.clicked);
        activity.tv_title.performClick();
        assertSame(activity.iv_return, activity.clicked);
    }
}
