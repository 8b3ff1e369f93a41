/*
 * Lists the meeting's telephony numbers so the user can pick a dial-in region, and returns the
 * pick to the screen that opened it. onCreate reads the current label and number from the
 * arguments. onViewCreated builds the list adapter with them and only then attaches the presenter,
 * which fills the adapter. Tapping a row finishes the host with that row's label and code; the
 * toolbar's navigation button finishes without setting a result.
 */
package app.ixvalor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

import app.binder.model.Choice;

import java.util.List;

/**
 * Region picker opened for a result by IxvaLorFragment. It returns the tapped region's label and
 * number.
 */
public class RegionFragment extends BaseFragment implements RegionView, AdapterView.OnItemClickListener, View.OnClickListener {

    private final static String TAG = RegionFragment.class.getSimpleName();
    /**
     * Current selection passed in by the caller, used only to mark the matching row.
     */
    private String location;
    private String number;

    private ListView listView;
    private RegionListAdapter adapter;

    private RegionPresenter presenter;

    /**
     * Expects arguments holding both keys, which IxvaLorFragment supplies; they may carry the
     * values shown there.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before creation, since they are read without a null check.
        location = (String) super.getArguments().get("extra_key_location");
        number = (String) super.getArguments().get("extra_key_number");

        presenter = new RegionPresenterImpl();
        // This presenter takes no data; the list is loaded when the view attaches.
        presenter.setData(null);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Only the view is dropped; the presenter lives until onDestroy.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_region, container, false);
        return mRootView;
    }

    /**
     * Returns under the same keys that IxvaLorFragment.onActivityResult reads, with RESULT_OK, and
     * then closes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's Choice comes from the adapter, so position indexes the items added through
        // setListItems.
        Choice choice = adapter.getItem(position);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("extra_key_location", choice.getLabel());
        bundle.putString("extra_key_number", choice.getCode());
        intent.putExtras(bundle);
        DimenUtil.finishWithResult(getHostActivity(), Activity.RESULT_OK, intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar_select_region);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClose();
            }
        });

        listView = mRootView.findViewById(android.R.id.list);
        // The adapter must exist before the presenter attaches, because setListItems ignores the
        // items while it is null.
        adapter = new RegionListAdapter(getHostActivity(), location, number);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void setListItems(List<Choice> list) {
        // Items arriving before onViewCreated has built the adapter are dropped.
        if (adapter != null) {
            adapter.addAll(list);
        }
    }

    private void onClose() {
        DimenUtil.finish(getHostActivity());
    }
}
