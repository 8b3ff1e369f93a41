package app.fileinfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Selection state shared by the holders of one list: whether the list is in selection mode, and
 * which positions are selected. Holders ({@link BaseFileHolder}) read and toggle it.
 */
public class ItemAdapter {

    private final List<Integer> selected = new ArrayList<>();
    private boolean selectable;
    private boolean singleSelect;
    private boolean uploadingSelect;
    private boolean deselectable = true;

    public ItemAdapter() {
    }

    public ItemAdapter(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectionEnabled() {
        return selectable;
    }

    public void setSelectionEnabled(boolean enabled) {
        this.selectable = enabled;
    }

    public boolean isSelectionMode() {
        return selectable;
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    /** Items still uploading (not editable) may be selected too. */
    public void setUploadingSelect(boolean uploadingSelect) {
        this.uploadingSelect = uploadingSelect;
    }

    public boolean isAnyItemSelectable() {
        return uploadingSelect;
    }

    public boolean isSelected(int position, long id) {
        return selected.contains(position);
    }

    public void setSelected(int position, long id, boolean isSelected) {
        if (isSelected) {
            if (singleSelect) {
                selected.clear();
            }
            if (!selected.contains(position)) {
                selected.add(position);
            }
        } else {
            selected.remove(Integer.valueOf(position));
        }
    }

    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selected);
        Collections.sort(positions);
        return positions;
    }

    public void clearSelection() {
        selected.clear();
    }

    public void clearSelections() {
        clearSelection();
    }

    /** With false, tapping a selected row keeps it selected. */
    public void setDeselectable(boolean deselectable) {
        this.deselectable = deselectable;
    }

    /**
     * In selection mode a tap on a selected row is taken here (the row is deselected when
     * deselectable) and returns true; a tap on any other row returns false, and the caller selects it.
     */
    public boolean tapSelection(int position, long id) {
        if (!selectable || !isSelected(position, id)) {
            return false;
        }
        if (deselectable) {
            setSelected(position, id, false);
        }
        return true;
    }

    public void selectHolder(BaseFileHolder holder) {
        holder.setChecked(true);
    }

    /** In selection mode flips the holder's selection and returns true; otherwise false. */
    public boolean toggleSelection(BaseFileHolder holder) {
        if (!selectable) {
            return false;
        }
        holder.setChecked(!isSelected(holder.getAdapterPosition(), holder.getItemId()));
        return true;
    }
}
