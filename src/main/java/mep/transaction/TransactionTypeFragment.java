/*
 * Full-screen picker over a list of string options, set up through fragment arguments: arg_data
 * gives the items, arg_select the preselected ones, arg_choose a choice for the adapter, and
 * arg_request_code the toolbar title. The adapter reports selection changes through
 * onSelectionChanged, which updates the clear button. Clicking that button clears the selection.
 * Callers read the result with getSelectedItems.
 */
package mep.transaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepsdk.R;

import core.AppContext;

import java.util.List;

public class TransactionTypeFragment extends BaseFragment implements TransactionTypeAdapter.SelectionListener, View.OnClickListener {
    public static final String TAG = TransactionTypeFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private TransactionTypeAdapter adapter;
    private TextView clearButton;
    private List<String> items;
    @Override
    public void onSelectionChanged(List<String> value) {
        if (value != null && !value.isEmpty()) {
            clearButton.setVisibility(View.VISIBLE);
            clearButton.setEnabled(true);
            clearButton.setText(AppContext.formatString(R.string.Clear_x, value.size()));
        } else {
            clearButton.setVisibility(View.VISIBLE);
            clearButton.setEnabled(false);
            clearButton.setText(getString(R.string.Clear));
        }
    }

    /**
     * Returns null until onCreate has created the adapter.
     */
    public List<String> getSelectedItems() {
        return adapter != null ? adapter.getSelectedItems() : null;
    }

    /**
     * Returns null when arg_select is absent, which onSelectionChanged treats as no selection.
     */
    private List<String> getPreselectedItems() {
        if (getArguments().containsKey("arg_select")) {
            return getArguments().getStringArrayList("arg_select");
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_clear) {
            // The explicit notifyDataSetChanged redraws the rows after the selection is cleared.
            if (adapter != null) {
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before onCreate, because getArguments() is used without a null
        // check; items stays null when arg_data is missing.
        if (getArguments().containsKey("arg_data")) {
            items = getArguments().getStringArrayList("arg_data");
        }

        // The adapter is created in onCreate, before the view exists, so onViewCreated can
        // configure it.
        adapter = new TransactionTypeAdapter(getHostActivity(), this);

        if (getArguments().containsKey("arg_choose")) {
            String choice = getArguments().getString("arg_choose");
            adapter.setChoice(choice);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_transaction_type, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        AppCompatActivity activity = (AppCompatActivity)getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);

            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                this.setHasOptionsMenu(true);
            }
        }

        clearButton = view.findViewById(R.id.tv_clear);
        clearButton.setOnClickListener(this);

        adapter.setPreselectedItems(getPreselectedItems());

        adapter.setItems(items);

        // Called directly with the preselection so the clear button matches the initial state
        // without waiting for an adapter callback.
        onSelectionChanged(getPreselectedItems());

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        recyclerView.setAdapter(adapter);

        // Request codes 201, 202 and 203 choose the toolbar title; any other value, including 0
        // when the argument is missing, leaves the title as it was.
        int requestCode = getArguments().getInt("arg_request_code");
        if (requestCode == 201) {
            toolbar.setTitle(R.string.Transaction_Type);
        } else if (requestCode == 202) {
            toolbar.setTitle(R.string.Beneficiary);
        } else if (requestCode == 203) {
            toolbar.setTitle(R.string.Currency);
        }
    }
}
