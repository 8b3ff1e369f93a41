/*
 * Shows who has read a chat message. The screen takes a parcelled BinderFeedVO argument, builds a
 * ReadReceiptsPresenterImpl and feeds it the message's binder. The presenter loads the receipt
 * list into a RecyclerView adapter and forwards single-receipt updates. On view destruction the
 * presenter is detached and cleaned up, so late results are dropped.
 */
package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.mepsdk.R;

import app.callback.BinderApi2;

import org.parceler.Parcels;

import java.util.List;

public class ReadReceiptsFragment extends BaseFragment implements ReadReceiptsView, View.OnClickListener {

    private RecyclerView recyclerView;
    private ReadReceiptsAdapter receiptsAdapter;
    private ReadReceiptsPresenter presenter;
    private BinderFeed feed;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stored in mRootView, which onViewCreated uses to find the list.
        mRootView = inflater.inflate(R.layout.fragment_read_receipts_detail, container, false);
        return mRootView;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void showReceipts(List<BinderApi2.BinderRecord> receipts) {
        // Ignored until onViewCreated has created the adapter.
        if (receiptsAdapter != null) {
            receiptsAdapter.setReceipts(receipts);
            receiptsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReceiptChanged(BinderApi2.BinderRecord record) {
        if (receiptsAdapter != null) {
            receiptsAdapter.updateReceipt(record);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detach comes before cleanup, so any callback that arrives late sees a null view.
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar_read_receipt);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ReadReceiptsFragment.this.getActivity() != null) {
                    ReadReceiptsFragment.this.getActivity().onBackPressed();
                }
            }
        });

        presenter = new ReadReceiptsPresenterImpl();

        recyclerView = mRootView.findViewById(R.id.read_receipts_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        receiptsAdapter = new ReadReceiptsAdapter(getActivity());
        recyclerView.setAdapter(receiptsAdapter);

        // Unwraps the Parceler-wrapped argument under the key BinderFeedVO; without a feed,
        // nothing is loaded and the list stays empty.
        BinderFeedVO feedVO = Parcels.unwrap(getArguments().getParcelable("BinderFeedVO"));
        if (feedVO != null) {
            feed = feedVO.toBinderFeed();
            if (feed != null) {
                receiptsAdapter.setCurrentUser(feed.getViewTokenActor());
                // setData must precede attachView, which builds its repository from this binder.
                // attachView must precede loadReceipts, which skips loading without that
                // repository.
                presenter.setData(feed.getViewTokenActor());
                presenter.attachView(this);
                presenter.loadReceipts(feed);
            }
        }
    }
}
