/*
 * Shows a list of recharge bundles in a bottom sheet three quarters of the screen tall and tracks
 * which one the user picked. onCreate builds the RecyclerView, so setCombos, which creates the
 * adapter with the list and initial choice, works only after the dialog has been created.
 * getSelectedCombo works only after setCombos. Tapping a row replaces the adapter's selectedCombo
 * and rebinds every row, so the check icon moves.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.LedouCombo;

import java.util.ArrayList;
import java.util.Locale;

public class RechargeSelectDialog extends Dialog {

    private ArrayList<LedouCombo> combos;
    private RecyclerView recyclerView;
    /**
     * Null until setCombos runs; getSelectedCombo reads its selection.
     */
    private ComboAdapter adapter;

    public RechargeSelectDialog(Context context) {
        super(context, R.style.rechargeDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_recharge_select);

        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Uses the display height, so a 1920-pixel screen gives a 1440-pixel sheet. The integer
        // math multiplies before dividing.
        params.height = getScreenHeight() * 3 / 4;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
    }

    /**
     * Reads Resources.getSystem metrics, so the height is that of the whole display, independent
     * of this dialog's context.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public void setCombos(ArrayList<LedouCombo> combos, LedouCombo defaultChoice) {
        this.combos = combos;
        adapter = new ComboAdapter(getContext(), combos);
        // The default must be non-null with an id, since bindItem compares every row's id against
        // it.
        adapter.selectedCombo = defaultChoice;
        recyclerView.setAdapter(adapter);
    }

    public LedouCombo getSelectedCombo() {
        return adapter.selectedCombo;
    }

    private static final class ComboAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private Context context;
        public LedouCombo selectedCombo;
        private ArrayList<LedouCombo> combos;

        private ComboAdapter(Context context, ArrayList<LedouCombo> combos) {
            this.context = context;
            this.combos = combos;
        }

        @Override
        public ComboViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.dialog_activity_recharge_select_item, parent, false);
            ComboViewHolder holder = new ComboViewHolder(view);
            // Each row view uses the adapter as its click listener and carries its holder as the
            // tag, so onClick can find the row position.
            holder.itemView.setOnClickListener(this);
            holder.itemView.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ComboViewHolder) holder, position);
        }

        public void bindItem(ComboViewHolder holder, int position) {
            LedouCombo combo = combos.get(position);
            holder.ledouView.setText(combo.ledou);
            holder.giftView.setText(combo.giftLedou);
            // Formats the price with no decimals in the device locale; for example, 30.0 becomes
            // 30.
            holder.priceView.setText(String.format(Locale.getDefault(), "售价：%.0f元", combo.price));
            // Selection is matched by id with equals, not by object identity, so a default with an
            // equal id from another list still shows as selected.
            holder.selectIcon.setVisibility(selectedCombo.id.equals(combo.id) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            // A null list yields an empty list view.
            return combos != null ? combos.size() : 0;
        }

        @Override
        public void onClick(View v) {
            ComboViewHolder holder = (ComboViewHolder) v.getTag();
            // The whole list is rebound because the previously selected row's icon must be hidden
            // as well as the new one shown.
            selectedCombo = combos.get(holder.getLayoutPosition());
            notifyDataSetChanged();
        }
    }

    private static final class ComboViewHolder extends RecyclerView.ViewHolder {
        TextView ledouView, giftView, priceView;
        ImageView selectIcon;

        private ComboViewHolder(View itemView) {
            super(itemView);
            ledouView = itemView.findViewById(R.id.tv_ledou);
            giftView = itemView.findViewById(R.id.tv_ledou_gift);
            priceView = itemView.findViewById(R.id.tv_price);
            selectIcon = itemView.findViewById(R.id.iv_select);
        }
    }
}
