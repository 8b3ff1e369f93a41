/*
 * Shows a list of strings as single-choice radio rows and reports when the user picks one. The
 * selected position is kept in the adapter. Clicking a row stores its position, redraws every row
 * so only that one is checked, and then calls the listener, which can read the choice with
 * getSelectedItem.
 */
package app.meet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.belrazo.mepsdk.R;

import java.util.List;

public class ParticipantsSelectionAdapter extends RecyclerView.Adapter<ParticipantsSelectionAdapter.OptionViewHolder> {
    private List<String> items;
    private SelectionListener listener;
    /**
     * -1 means nothing has been picked yet.
     */
    private int selectedPosition = -1;

    /**
     * Returns the empty string while nothing is selected or no items are set.
     */
    public String getSelectedItem() {
        if (items != null && selectedPosition != -1) {
            return items.get(selectedPosition);
        }
        return "";
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        String item = items.get(position);
        holder.checkBox.setChecked(position == selectedPosition);
        holder.titleView.setText(item);
        // The tag carries the row's current position to the click handler in OptionViewHolder.
        holder.itemView.setTag(position);
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_meet_dialog_with_recycler_view, null);
        return new OptionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Replaces the list without notifying observers or resetting the selected position.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public interface SelectionListener {
        void onSelected();
    }

    class OptionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        MaterialRadioButton checkBox;

        public OptionViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_content);
            checkBox = itemView.findViewById(R.id.checkbox);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Redrawing all rows is what unchecks the previously selected radio button.
                    selectedPosition = (int) view.getTag();
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onSelected();
                    }
                }
            });
        }
    }
}
