/*
 * Shows a full-screen list of quick links, with subscription links fetched asynchronously first,
 * followed by the locally held links. A tap is passed on to the SDK-wide quick link listener. The
 * adapter is built in onCreate, so it exists before onViewCreated attaches it and starts loading.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.deeplink.QuickLinkUtils;

import java.util.List;

public class QuickLinkListFragment extends BaseFragment implements QuickLinksAdapter.OnQuickLinkClickListener {
    private RecyclerView recyclerView;
    private QuickLinksAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new QuickLinksAdapter(getHostActivity(), 2, this);
        adapter.setSpacingEnabled(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_quick_link_list, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        recyclerView = view.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        loadQuickLinks();
    }

    private void loadQuickLinks() {
        // Local links are read once up front and captured, so both callback paths can use them.
        final List<QuickLinkData> links = QuickLinkUtils.getQuickLinks(1);
        QuickLinkUtils.fetchSubscriptionQuickLinks(new Callback<List<QuickLinkData>>() {
            @Override
            public void onCompleted(List<QuickLinkData> subs) {
                // Local links are appended to the fetched list itself; a null result is passed on
                // unchanged and hides the list, local links included.
                if (subs != null) {
                    subs.addAll(links);
                }
                showQuickLinks(subs);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("QuickLinkListFragment", "onError: errorCode={}, message={}", errorCode, message);
                // On failure only the local links are shown.
                showQuickLinks(links);
            }
        });
    }

    public void showQuickLinks(List<QuickLinkData> list) {
        // Null or empty hides the list, while a non-empty list is handed to the adapter without
        // making the view visible again.
        if (list == null || list.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
        } else {
            adapter.setItems(list);
        }
    }

    @Override
    public void onQuickLinkClicked(QuickLinkData quickLinkData) {
        MepClientInternal.QuickLinkListener listener = MepClientInternal.getQuickLinkListener();
        if (listener != null) {
            // Only the clicked link is passed; the other three arguments are null.
            listener.onQuickLinkClick(null, null, quickLinkData, null);
        }
    }

    private void onBackClicked(View v) {
        // The toolbar's back arrow closes the whole host activity.
        requireActivity().finish();
    }
}
