/*
 * Shows filter conditions as one header item that gives their count, followed by one item per
 * condition. Each condition item has a close icon that reports its condition to a listener.
 * Adapter positions are one ahead of list indices because position 0 is the header. setFilters
 * replaces the list and refreshes the view, while removeFilter edits the same list in place
 * without notifying the adapter. getFilters hands back that same list object.
 */
package com.belrazo.mepsdk.transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.transactions.filter.TaskCondition;
import com.belrazo.mepsdk.R;

import java.util.Iterator;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    /**
     * Null until setFilters is called; getItemCount treats null and empty alike as zero items, so
     * no header appears when there are no conditions.
     */
    private List<TaskCondition> filters;
    private Context context;
    private FilterConditionListener listener;

    public FilterAdapter(Context context, FilterConditionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        // 1001 is the type getItemViewType gives position 0, so only the header gets the header
        // layout and every other position gets the condition layout.
        if (viewType == 1001) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_filter_header_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_filter_condition_item, parent, false);
        }
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, final int position) {
        // With three conditions the header shows "3" and the conditions fill positions 1 to 3.
        if (position == 0) {
            if (holder.countText != null) {
                holder.countText.setText(String.valueOf(filters.size()));
            }
        } else {
            // Position p maps to list index p - 1, so position 1 shows the first condition.
            TaskCondition taskCondition = filters.get(position - 1);
            if (holder.conditionText != null) {
                holder.conditionText.setText(taskCondition.getDisplayText());
            }
            if (holder.closeIcon != null) {
                // The list index is stored on the view tag, and the click handler looks the
                // condition up in the list as it is at click time, which may differ from the list
                // at bind time.
                holder.closeIcon.setTag(position - 1);
                holder.closeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        TaskCondition taskCondition = filters.get(position);
                        if (listener != null) {
                            listener.onConditionClick(taskCondition);
                        }
                    }
                });
            }
        }
        // The header gets a larger start margin and no end margin. The last condition, at position
        // filters.size() (for example 3 of 3), gets a normal start and a larger end. Every other
        // condition gets a normal start and no end. The cast relies on item views being laid out
        // by a RecyclerView.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        if (position == 0) {
             params.setMarginEnd(0);
             params.setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.space_larger));
        } else if (position == filters.size()) {
            params.setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.space_normal));
            params.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.space_larger));
        } else {
            params.setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.space_normal));
            params.setMarginEnd(0);
        }
    }

    public void removeFilter(TaskCondition taskCondition) {
        if (filters != null) {
            // Removes the first element equal to the given one; if none matches, the list stays as
            // it was, but the type check below still runs.
            filters.remove(taskCondition);

            // removing a condition of type 105 also removes the first condition of type 104
            if (taskCondition.getType() == 105) {
                // Removing through the iterator lets the list change while it is being walked;
                // only the first match is removed before returning.
                Iterator<TaskCondition> iterator = filters.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getType() == 104) {
                        iterator.remove();
                        return;
                    }
                }
            }
        }
    }

    public void setFilters(List<TaskCondition> filters) {
        // The list is kept by reference, so later changes made by the caller or by removeFilter
        // show up on the next bind.
        this.filters = filters;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra item for the header: three conditions give four items.
        return filters == null || filters.isEmpty() ? 0 : filters.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1001;
        } else {
            return 1002;
        }
    }

    public List<TaskCondition> getFilters() {
        return filters;
    }

    /**
     * Both layouts use this holder, and findViewById returns null for an id the inflated layout
     * lacks, which is why onBindViewHolder null-checks each view.
     */
    class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView countText;
        private TextView conditionText;
        private ImageView closeIcon;

        public FilterViewHolder(View itemView) {
            super(itemView);
            countText = itemView.findViewById(R.id.tv_count);
            conditionText = itemView.findViewById(R.id.tv_condition);
            closeIcon = itemView.findViewById(R.id.iv_close);
        }
    }

    /**
     * Receives the condition whose close icon was tapped; the adapter itself removes nothing on a
     * click.
     */
    public interface FilterConditionListener {
        void onConditionClick(TaskCondition condition);
    }
}
