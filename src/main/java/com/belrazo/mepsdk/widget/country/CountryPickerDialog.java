/*
 * Shows the supported regions as a scrolling list in a dialog and reports the tapped region's code
 * to a listener. The host calls setSelectedCountry first, which records the listener and the row
 * index of the current code. onCreateView then builds the adapter around that listener. Once the
 * layout is taller than 468dp, it caps the window at that height and scrolls the preselected row
 * into view. The adapter reads a static list backed by the CountryCodes array, so row positions
 * equal array indices.
 */
package com.belrazo.mepsdk.widget.country;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

import java.util.Arrays;
import java.util.List;

public class CountryPickerDialog extends DialogFragment {

    /**
     * Row scrolled to after the height cap. It stays 0, the first entry, when no code is given or
     * none matches.
     */
    private int selectedIndex = 0;
    private RecyclerView recyclerView;
    private CountrySelectListener callback;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final Window window = getDialog().getWindow();
        if(null != window) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View v = inflater.inflate(R.layout.layout_country_code_picker, container, false);

        recyclerView = v.findViewById(R.id.country_code_picker_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter keeps the callback as it is at this moment, so setSelectedCountry must run
        // before the view is created. A later call changes the field but not this adapter.
        CountryAdapter adapter = new CountryAdapter(callback);
        recyclerView.setAdapter(adapter);

        // Runs on every layout pass of the inflated view, not just the first.
        v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                int height = view.getHeight();
                if (null != getDialog()) {
                    Window window = getDialog().getWindow();
                    // Only a view taller than 468dp shrinks the window to 468dp, and only then is
                    // the selected row scrolled to. A short list is neither capped nor scrolled.
                    if (null != window && (height > DimenUtil.dpToPx(getContext(), 468))) {
                        WindowManager.LayoutParams p = window.getAttributes();
                        p.height = DimenUtil.dpToPx(getContext(), 468);
                        window.setAttributes(p);
                        recyclerView.scrollToPosition(selectedIndex);
                    }
                }
            }
        });

        return v;
    }

    static class CountryViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView prefixView;
        CountryViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.country_code_name);
            prefixView = itemView.findViewById(R.id.country_code_number_prefix);
        }
    }

    /**
     * Fixed-size view over CountryCodes.countries. Arrays.asList writes through to the array, so
     * replacing an entry there changes the row here too.
     */
    private final static List<CountryItem> countries = Arrays.asList(CountryCodes.countries);

    static final class CountryAdapter extends RecyclerView.Adapter<CountryViewHolder> {

        @Nullable
        private final CountrySelectListener listener;

        CountryAdapter(@Nullable CountrySelectListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(@NonNull CountryViewHolder holder, int position) {

            final CountryItem item = countries.get(position);
            holder.nameView.setText(item.nameRes);
            holder.prefixView.setText(CountryCodes.getDialCode(item.code));
            // With no listener, rows get no click handler from this adapter. With one, each bind
            // replaces the handler, so a recycled holder reports the code of its current row
            // rather than the row it showed before.
            if (null != listener) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCountrySelected(item.code);
                    }
                });
            }
        }

        @NonNull
        @Override
        public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_code_picker, parent, false);
            return new CountryViewHolder(root);
        }

        @Override
        public int getItemCount() {
            return countries.size();
        }
    }

    public interface CountrySelectListener {
        void onCountrySelected(String code);
    }

    void setSelectedCountry(@Nullable String code, @NonNull CountrySelectListener callback) {
        // A null or empty code skips the search and keeps the current index, 0 by default.
        if (!TextUtils.isEmpty(code)) {
            for (int i = 0; i < countries.size(); ++i) {
                // The comparison is exact and case-sensitive, so "us" would not select the "US"
                // row. An unmatched code leaves selectedIndex unchanged.
                if (countries.get(i).code.equals(code)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        this.callback = callback;
    }
}
