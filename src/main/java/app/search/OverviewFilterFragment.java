/*
 * Lets the user pick one entry from a list of string-resource filters passed in the arguments, and
 * returns the choice to the hosting activity as its result. newArguments packs the title, initial
 * selection and filters; onCreateView reads them, resets an out-of-range selection to -1 and
 * builds the adapter. selectFilter is the single path for changing the selection: it stores the
 * index in the adapter, redraws the list, enables Apply only when the choice differs from the
 * initial one, and enables the Clear All menu item only for a valid index. Apply finishes with
 * RESULT_OK, adding "selected_index" only for a valid index; toolbar navigation finishes with
 * RESULT_CANCELED.
 */
package app.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.mepsdk.R;

import core.AppContext;

public class OverviewFilterFragment extends Fragment {

    /**
     * The initial selection from the arguments, -1 for none; the adapter's own selectedIndex holds
     * the current choice.
     */
    private int selectedIndex = -1;

    /**
     * Null until the options menu is created, so updateMenu does nothing before then.
     */
    private MenuItem applyItem;

    private FilterAdapter filterAdapter;

    private Button applyButton;

    /**
     * Finishes without result data; a null activity leaves everything unchanged.
     */
    private static void cancelSelection(final AppCompatActivity activity, final View v) {
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    private void applySelection(final AppCompatActivity activity, final View v) {
        if (activity == null) {
            return;
        }
        Intent data = new Intent();
        // With nothing selected, the intent carries no "selected_index" extra, though the result
        // is still RESULT_OK.
        if (isValidIndex(filterAdapter.selectedIndex)) {
            data.putExtra("selected_index", filterAdapter.selectedIndex);
        }

        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    private boolean isValidIndex(int index) {
        // With 3 filters, indexes 0 to 2 are valid and -1 is not.
        return index >= 0 && index < filterAdapter.getItemCount();
    }

    private void updateMenu(boolean enabled) {
        if (applyItem != null) {
            // The whole Clear All title is tinted with colorPrimary when enabled and
            // colorOnDisabled otherwise.
            SpannableString title = new SpannableString(AppContext.getString(R.string.Clear_All));
            title.setSpan(new ForegroundColorSpan(MaterialColors.getColor(
                    requireContext(),
                    enabled ? R.attr.colorPrimary : R.attr.colorOnDisabled, 0
            )), 0, title.length(), 0);
            applyItem.setTitle(title);
            applyItem.setEnabled(enabled);
        }
    }

    private void selectFilter(int index) {
        filterAdapter.selectedIndex = index;
        filterAdapter.notifyDataSetChanged();
        // With an initial selection of 1, tapping 1 disables Apply, while tapping 0 or clearing to
        // -1 enables it.
        applyButton.setEnabled(index != selectedIndex);
        updateMenu(isValidIndex(index));
    }

    /**
     * The filters are string resource ids for the labels; passing none stores an empty array.
     */
    public static Bundle newArguments(@StringRes int title, int selectedIndex, @StringRes int ... items) {
        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("selected_index", selectedIndex);
        bundle.putIntArray("filters", items);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the Clear All item is added to the toolbar menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_branding_text, menu);
        applyItem = menu.findItem(R.id.menu_item_text);
        // The selectFilter call in onCreateView ran while applyItem was still null, so this call
        // brings the new item up to date with the current selection.
        selectFilter(filterAdapter.selectedIndex);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        int title = 0;
        int[] items = null;

        Bundle args = getArguments();
        if (getArguments() != null) {
            title = args.getInt("title", 0);
            selectedIndex = args.getInt("selected_index", -1);
            items = args.getIntArray("filters");
        }
        if (items == null) {
            items = new int[0];
        }
        // With 3 filters, a stored selection of 5 or -2 becomes -1.
        if (selectedIndex < 0 || selectedIndex >= items.length) {
            selectedIndex = -1;
        }

        filterAdapter = new FilterAdapter(items);

        View view = inflater.inflate(R.layout.fragment_overview_filter, container, false);
        Toolbar toolbar = view.findViewById(R.id.overview_filter_toolbar);
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setHasOptionsMenu(true);
        }

        RecyclerView filterList = view.findViewById(R.id.overview_filter_list);
        applyButton = view.findViewById(R.id.overview_filter_apply);
        TextView titleView = view.findViewById(R.id.overview_filter_title);
        toolbar.setNavigationOnClickListener(v -> cancelSelection(activity, v));
        titleView.setText(title);
        filterList.setAdapter(filterAdapter);
        filterList.setLayoutManager(new LinearLayoutManager(getContext()));
        applyButton.setOnClickListener(v -> applySelection(activity, v));
        // Sets the initial checkmark and the Apply button state.
        selectFilter(selectedIndex);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        if (item.getItemId() == R.id.menu_item_text) {
            // Clear All selects -1; a following Apply returns no "selected_index" extra.
            selectFilter(-1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class FilterViewHolder extends RecyclerView.ViewHolder {

        private final View divider;
        private final TextView label;
        private final ImageView checkedIcon;

        public FilterViewHolder(@NonNull final View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.overview_filter_item_divider);
            label = itemView.findViewById(R.id.overview_filter_item_label);
            checkedIcon = itemView.findViewById(R.id.overview_filter_item_checked);
        }
    }

    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

        /**
         * The current choice; it changes only through the outer selectFilter, which then rebinds
         * every row.
         */
        private int selectedIndex = -1;

        @NonNull
        private final int[] filters;

        private FilterAdapter(@NonNull final int[] items) {
            filters = items;
        }

        private void onFilterClicked(final int position, final View v) {
            selectFilter(position);
        }

        @Override
        public int getItemCount() {
            return filters.length;
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overview_filter, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final FilterViewHolder holder, final int position) {
            // The first row has no divider above it.
            holder.divider.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
            holder.label.setText(filters[position]);
            // Only the row at selectedIndex shows the check icon.
            holder.checkedIcon.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            // The position is captured at bind time; the full refresh on every selection rebinds
            // these listeners.
            holder.itemView.setOnClickListener(v -> onFilterClicked(position, v));
        }

    }

}
