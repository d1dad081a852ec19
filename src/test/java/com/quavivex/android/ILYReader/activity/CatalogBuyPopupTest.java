/*
 * Builds CatalogBuyPopup directly on a bare activity with twelve unbought chapters, numbered 3 to
 * 14. It checks what the confirm button hands to the listener for the default choice and for the
 * second choice. The listener receives the chapter sequences as a comma-joined string along with
 * the total price.
 */
package com.quavivex.android.ILYReader.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.CatalogUnBuyBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dialog.CatalogBuyPopup;

/** The chapter-count choices of the buy popup: price from the promotion price, capped at the unbought chapters. */
@RunWith(RobolectricTestRunner.class)
public class CatalogBuyPopupTest {

    @Test
    public void choicesPriceTheNextChaptersAndHandThemOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<CatalogUnBuyBean> unbought = new ArrayList<>();
        for (int seq = 3; seq <= 14; seq++) {
            CatalogUnBuyBean c = new CatalogUnBuyBean();
            c.sequence = seq;
            c.priceCoin = 10;
            // Each chapter costs 10 except chapter 3, whose promotion price of 5 is used instead,
            // so a run of n chapters from 3 costs 5 + 10 × (n − 1).
            c.promotionPriceCoin = seq == 3 ? 5 : 0;
            unbought.add(c);
        }
        String[] chosen = new String[2];
        CatalogBuyPopup popup = new CatalogBuyPopup(activity, unbought, 300, 0, true);
        popup.setOnSelectedListener((sequence, price) -> {
            chosen[0] = sequence;
            chosen[1] = String.valueOf(price);
        });
        popup.show();
        View view = org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("购买从第3章起", ((TextView) view.findViewById(R.id.tv_catalog)).getText().toString());
        assertEquals("300乐豆", ((TextView) view.findViewById(R.id.tv_balance)).getText().toString());

        view.findViewById(R.id.tv_confirm).performClick();
        // The default choice is ten chapters, 3 to 12, priced 5 + 9 × 10 = 95.
        assertEquals("3,4,5,6,7,8,9,10,11,12", chosen[0]);
        assertEquals("95", chosen[1]);

        // Showing the popup again keeps the same content view, so the view captured above stays
        // valid. The second choice takes all twelve chapters, priced 5 + 11 × 10 = 115.
        popup.show();
        ((RadioButton) view.findViewById(R.id.rb_catalog2)).setChecked(true);
        view.findViewById(R.id.tv_confirm).performClick();
        assertEquals("3,4,5,6,7,8,9,10,11,12,13,14", chosen[0]);
        assertEquals("115", chosen[1]);
    }
}
