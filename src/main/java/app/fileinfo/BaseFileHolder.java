package app.fileinfo;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row whose checked state is kept in the list's {@link ItemAdapter} by position.
 */
public class BaseFileHolder extends RecyclerView.ViewHolder {

    protected final ItemAdapter FileSelection;

    public BaseFileHolder(View itemView, ItemAdapter selection) {
        super(itemView);
        this.FileSelection = selection;
    }

    public boolean isChecked() {
        return FileSelection != null && FileSelection.isSelected(getAdapterPosition(), getItemId());
    }

    public void setChecked(boolean isChecked) {
        if (FileSelection != null) {
            FileSelection.setSelected(getAdapterPosition(), getItemId(), isChecked);
        }
        itemView.setActivated(isChecked);
        onSelectionChanged(isChecked);
    }

    public boolean isSelectable() {
        return FileSelection != null && FileSelection.isSelectable();
    }

    /** Called after the row's checked state was set. */
    protected void onSelectionChanged(boolean selected) {
    }

    /** Shows the checked state the selection holds for this row (after binding). */
    public void refresh() {
        setChecked(isChecked());
    }

    public void reset() {
        refresh();
    }
}
