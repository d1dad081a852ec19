/*
 * Robolectric tests for the list adapter family. They cover a section adapter that binds header
 * rows with convertHeader and other rows with convert, a multi-type adapter that inflates a layout
 * per item type, and a book adapter's empty view. Each test mounts an adapter in a RecyclerView
 * inside a real activity, lets the main looper settle, and reads the bound text back from the view
 * holder at each adapter position.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

import entity.BaseEntity;
import entity.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdapterFamilyTest {

    /**
     * A field initializer, so each test instance gets its own created and resumed activity.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Without a layout manager RecyclerView lays out no rows. The idle afterwards lets the layout
     * pass run so view holders exist for the lookups.
     */
    private RecyclerView show(RecyclerView.Adapter adapter) {
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
        activity.setContentView(rv);
        idle();
        return rv;
    }

    /**
     * Five short idles give posted layout work, including work that earlier work posts, a chance
     * to run.
     */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Text of the row's root TextView (id 0) or of its child with the given id. */
    private static String text(RecyclerView rv, int position, int id) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        // An id of 0 means the row's root view is itself the TextView. A position with no bound
        // holder fails here with a NullPointerException.
        TextView view = id == 0 ? (TextView) holder.itemView : (TextView) holder.itemView.findViewById(id);
        return view.getText().toString();
    }

    @Test
    public void sectionRowsUseTheHeadLayoutAndConvertHeader() {
        // The MenuItem built with true and a string is the header row, read through item.header.
        // The other two carry their values in t.
        List<MenuItem<String>> rows = new ArrayList<>(Arrays.asList(
                new MenuItem<String>(true, "2024-05"), new MenuItem<>("a"), new MenuItem<>("b")));
        RecyclerView rv = show(new BaseSectionAdapter<MenuItem<String>>(R.layout.layoutitem_data_end, R.layout.recommend_book_view, rows) {
            @Override
            protected void convertHeader(BaseViewHolder helper, MenuItem<String> item) {
                helper.setText(R.id.tv_banner_book, item.header);
            }

            @Override
            protected void convert(BaseViewHolder helper, MenuItem<String> item) {
                ((TextView) helper.itemView).setText(item.t);
            }
        });

        // Row 0 can only find tv_banner_book if the header layout was inflated for it. Rows 1 and
        // 2 use the plain layout, whose root is a TextView.
        assertEquals("2024-05", text(rv, 0, R.id.tv_banner_book));
        assertEquals("a", text(rv, 1, 0));
        assertEquals("b", text(rv, 2, 0));
    }

    @Test
    public void multiItemRowsPickTheLayoutOfTheirType() {
        BaseEntity plain = new BaseEntity();
        plain.setItemType(1);
        BaseEntity titled = new BaseEntity();
        titled.setItemType(2);
        RecyclerView rv = show(new MultiItemQuickAdapter<BaseEntity>(Arrays.asList(plain, titled)) {
            {
                addItemType(1, R.layout.layoutitem_data_end);
                addItemType(2, R.layout.base_actionbar_return);
            }

            @Override
            protected void convert(BaseViewHolder helper, BaseEntity item) {
                if (item.getItemType() == 1) {
                    ((TextView) helper.itemView).setText("plain");
                } else {
                    helper.setText(R.id.tv_title, "titled");
                }
            }
        });

        // A type 1 row's root is a TextView, while a type 2 row holds tv_title inside its layout.
        // Each lookup therefore only succeeds if the right layout was inflated.
        assertEquals("plain", text(rv, 0, 0));
        assertEquals("titled", text(rv, 1, R.id.tv_title));
    }

    @Test
    public void emptyViewShowsOnlyWhileThereIsNoData() {
        // A null list is accepted, and the adapter starts with no data.
        BaseBookAdapter<String> adapter = new BaseBookAdapter<String>(R.layout.layoutitem_data_end, null) {
            @Override
            protected void convert(BaseViewHolder helper, String item) {
                ((TextView) helper.itemView).setText(item);
            }
        };
        TextView empty = new TextView(activity);
        adapter.setEmptyView(empty);
        RecyclerView rv = show(adapter);
        // With no data, position 0 exists and its item view is the empty view instance itself.
        assertSame(empty, rv.findViewHolderForAdapterPosition(0).itemView);

        adapter.addData(Arrays.asList("x", "y"), false);
        idle();
        // Once data arrives the empty row is gone and the count equals the data size.
        assertEquals(2, adapter.getItemCount());
        assertEquals("x", text(rv, 0, 0));

        // the first item added to an empty list takes the empty view's row
        adapter.clearData();
        idle();
        adapter.addItem(0, "z");
        idle();
        // One child, not two, once the idle has let the empty row's removal finish.
        assertEquals(1, rv.getChildCount());
        assertEquals("z", text(rv, 0, 0));
    }
}
