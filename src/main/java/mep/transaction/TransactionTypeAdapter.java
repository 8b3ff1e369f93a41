package mep.transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one transaction filter (types, beneficiaries, currencies) with a check mark on
 * the selected ones. Choice "multiple_choiceMode" lets several be selected, otherwise one.
 */
public class TransactionTypeAdapter extends RecyclerView.Adapter<TransactionTypeAdapter.ItemViewHolder> {

    public interface SelectionListener {
        void onSelectionChanged(List<String> value);
    }

    private static final String MULTIPLE_CHOICE = "multiple_choiceMode";

    private final Context context;
    private final SelectionListener listener;
    private final List<String> items = new ArrayList<>();
    private final List<String> selected = new ArrayList<>();
    private boolean multiple;

    public TransactionTypeAdapter(Context context, SelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setChoice(String choice) {
        multiple = MULTIPLE_CHOICE.equals(choice);
    }

    public void setItems(List<String> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setPreselectedItems(List<String> preselected) {
        selected.clear();
        if (preselected != null) {
            selected.addAll(preselected);
        }
    }

    public List<String> getSelectedItems() {
        return new ArrayList<>(selected);
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(getSelectedItems());
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_transaction_type, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        String item = items.get(position);
        holder.title.setText(item);
        holder.check.setVisibility(selected.contains(item) ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> toggle(item));
    }

    private void toggle(String item) {
        if (selected.contains(item)) {
            selected.remove(item);
        } else {
            if (!multiple) {
                selected.clear();
            }
            selected.add(item);
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(getSelectedItems());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView check;

        ItemViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.tv_title);
            check = v.findViewById(R.id.iv_check);
        }
    }
}
