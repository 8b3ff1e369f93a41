/*
 * Lists one total row per entry of a label-to-amount map, in the map's iteration order. setTotals
 * copies keys and values into two parallel lists, and binding reads both at the same index. An
 * empty label shows the plain title, while any other label is also shown in parentheses and in its
 * own view.
 */
package mep.transaction;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import core.AppContext;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TotalAmountAdapter extends RecyclerView.Adapter<TotalAmountAdapter.TotalViewHolder> {
    /**
     * labels and amounts always have the same length and matching indexes, because only setTotals
     * fills them and it fills them together.
     */
    private List<String> labels = new ArrayList<String>();
    private List<Double> amounts = new ArrayList<Double>();

    public TotalAmountAdapter(Context context) {

    }

    @NonNull
    @Override
    public TotalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction_edit_total, parent, false);

        return new TotalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TotalViewHolder holder, int position) {
        String lab = labels.get(position);
        Double amount = amounts.get(position);

        // 没有标签，为空，则标题显示总金额
        if (TextUtils.isEmpty(lab)) {
            holder.titleView.setText(R.string.Total_Amount);
            holder.usdView.setVisibility(View.GONE);
        } else {
            // 标题显示总金额(标签)
            String title = AppContext.getString(R.string.Total_Amount) + " (" + lab + ")";
            holder.titleView.setText(title);
            holder.usdView.setVisibility(View.VISIBLE);
            holder.usdView.setText(lab);
        }

        // The #0.00 pattern with grouping off gives at least one integer digit and exactly two
        // decimals: 1234.5 becomes 1234.50 and 0.456 becomes 0.46.
        DecimalFormat df = new DecimalFormat("#0.00");
        df.setGroupingUsed(false);

        holder.amountView.setText(df.format(amount));
    }

    /**
     * Clears both lists first so rows are fully replaced; map keys are unique, so no two rows
     * share a label.
     */
    public void setTotals(LinkedHashMap<String, Double> totals) {
        labels.clear();
        amounts.clear();

        for (Map.Entry<String, Double> entry : totals.entrySet()) {
            labels.add(entry.getKey());
            amounts.add(entry.getValue());
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return labels != null ? labels.size() : 0;
    }

    class TotalViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView amountView;
        private TextView usdView;

        public TotalViewHolder(View v) {
            super(v);

            titleView = v.findViewById(R.id.tv_total);
            amountView = v.findViewById(R.id.tv_total_amount);
            usdView = v.findViewById(R.id.tv_usd);
        }
    }
}
