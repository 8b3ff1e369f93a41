/*
 * Backs the two-column drag-and-drop page grid. Each BinderPage in the list becomes a
 * RearrangeViewHolder sized by setItemLayoutParams. All holders share one ItemAdapter that records
 * which positions are selected. The hosting screen reads the selection count, toggles selection
 * mode and asks for selected pages to be removed. Data changes are announced with
 * notifyDataSetChanged so registered observers can refresh their counters.
 */
package app.rearrange;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.wonshinhyo.dragrecyclerview.DragAdapter;

import java.util.ArrayList;
import java.util.List;

import app.fileinfo.ItemAdapter;

class RearrangeAdapter extends DragAdapter<BinderPage> {

    public interface PageActionListener {
        void onPageClick(View view, int position, long itemId);

        void onPageSelectionChanged(View view, int position, long itemId, boolean selected);
    }

    private final PageActionListener listener;
    /**
     * Shared by every holder created in onCreateViewHolder, so a click in one cell and the counts
     * read here see the same selection, keyed by adapter position.
     */
    private ItemAdapter selection = new ItemAdapter();

    public RearrangeAdapter(Context context, PageActionListener listener, List<BinderPage> list) {
        super(context, list);
        this.listener = listener;
    }

    /**
     * Fixes each cell's height at 240 on tablets and 200 otherwise, multiplied by the display
     * density to get pixels; for example, a phone with density 3.0 gets 600 px. The width fills
     * the grid column.
     */
    private void setItemLayoutParams(Context context, View view) {
        float heightPlain;
        if (UiUtils.isTablet(context)) {
            heightPlain = 240f;
        } else {
            heightPlain = 200f;
        }
        // Item height scaled by the display density
        float r = DimenUtil.getDensity(context);
        view.setLayoutParams(new GridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (r * heightPlain)));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        RearrangeViewHolder thumbHolder = (RearrangeViewHolder) holder;
        // With null data the holder is not rebound with a page and keeps its previous contents.
        if (this.data != null) {
            thumbHolder.bindPage(this.data.get(position), position);
        }
    }

    @NonNull
    @Override
    public RearrangeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mx_item_rearrange_pages, parent, false);
        setItemLayoutParams(parent.getContext(), view);
        return new RearrangeViewHolder(view, selection, listener, null);
    }

    /**
     * Pages are gathered first and removed afterwards, because removing by index inside the loop
     * would shift later positions. Each position is also deselected so no stale position stays
     * marked. removeAll drops every element equal to a gathered page.
     */
    public void removeSelectedPages() {
        if (selection != null && this.data != null) {
            List<Integer> items = selection.getSelectedPositions();
            if (items != null) {
                List<BinderPage> removed = new ArrayList<>();
                for (int i : items) {
                    selection.setSelected(i, getItemId(i), false);
                    removed.add(this.data.get(i));
                }
                this.data.removeAll(removed);
            }
        }
        // Runs even when nothing was removed, so observers always get a refresh.
        notifyDataSetChanged();
    }

    /**
     * Clears the mark on each selected position without notifying the RecyclerView, so callers
     * must redraw cells themselves.
     */
    public void deselectAll() {
        if (selection == null) {
            return;
        }
        List<Integer> items = selection.getSelectedPositions();
        if (items == null) return;

        for (int i : items) {
            selection.setSelected(i, getItemId(i), false);
        }
    }

    public int getSelectedCount() {
        if (selection == null) {
            return 0;
        }
        List<Integer> selectedItems = selection.getSelectedPositions();
        // A null position list counts as zero.
        return selectedItems != null ? selectedItems.size() : 0;
    }

    /**
     * Does nothing when the mode already matches. Turning selection off clears all marks first,
     * and then every cell is rebound so the selected borders drop.
     */
    public void setSelectionEnabled(boolean enabled) {
        if (selection == null || selection.isSelectable() == enabled) {
            return;
        }
        if (!enabled) {
            selection.clearSelections();
        }
        selection.setSelectable(enabled);

        super.notifyDataSetChanged();
    }
}
