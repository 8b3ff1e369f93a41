/*
 * Hosts the attachment review screen. It reads the transaction and the selected step and step
 * action from its arguments, hands them to a presenter, and shows the presenter's attachment list
 * in a TransactionAttachmentAdapter. Review progress lives in the session manager's reviewed-id
 * list: the fragment adds to it when the presenter reports a reviewed attachment, then rechecks
 * whether Submit can be enabled. Setup order matters, because the presenter gets its transaction
 * and step in onCreate but is bound only at the end of onViewCreated, once the adapter and button
 * exist to receive the first list.
 */
package binder.transaction.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.R;

import java.util.List;

import app.payload.ItemPayload;
import permission.PermissionRequester;
import core.AppContext;
import org.parceler.Parcels;

/**
 * Screen for reviewing a transaction step's mandatory-read attachments. Submit is enabled only
 * when the attachment of every row is among the reviewed ids.
 */
public class TransactionAttachmentsFragment
        extends PresenterFragment<TransactionAttachmentsPresenter>
        implements TransactionAttachmentsView, View.OnClickListener {

    public static final String TAG = TransactionAttachmentsFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private TransactionAttachmentAdapter adapter;
    private Button submitButton;
    protected final PermissionRequester<BaseFragment> presenterHelper = PermissionRequester.forSession(this);
    private RecyclerView.AdapterDataObserver dataObserver;

    public TransactionAttachmentsFragment() {
        super();
    }

    /**
     * Returns null when there are no arguments, the key is absent, or the unwrapped value is null.
     * Otherwise it converts the Parceler-wrapped BinderTransactionVO back into a
     * BinderTransaction. It is called in both onCreate and onViewCreated.
     */
    private BinderTransaction getTransactionFromArguments() {
        if (super.getArguments() == null) {
            return null;
        }

        if (super.getArguments().containsKey("arg_binder_transaction")) {
            BinderTransactionVO vo = Parcels.unwrap(super.getArguments().getParcelable("arg_binder_transaction"));
            if (vo != null) {
                return vo.toBinderTransaction();
            }
        }

        return null;
    }

    @Override
    public void setAttachments(List<BinderTransaction.MandatoryReadAttachment> attachments) {
        // A list that arrives before the adapter exists is dropped, which is why the presenter is
        // bound only after the adapter is created.
        if (adapter != null) {
            adapter.setData(attachments);
            if (submitButton != null) {
                // The check runs again on every new list, so a list whose rows are all already
                // reviewed enables Submit at once.
                submitButton.setEnabled(isAllReviewed());
            }
        }


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_submit == id) {
            // Posts an ItemPayload of type 210 through org.greenrobot.eventbus.EventBus.getDefault() before closing the host
            // activity.
            org.greenrobot.eventbus.EventBus.getDefault().post(new ItemPayload(210));
            getHostActivity().finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new TransactionAttachmentsPresenter();
        presenter.setTransaction(getTransactionFromArguments());
        // Missing step or step-action ids become empty strings. selectStep treats those as no
        // selection, so no list is pushed.
        String selectedStepId = super.getArguments().containsKey("arg_transaction_step_id")? getArguments().getString("arg_transaction_step_id"):"";
        String selectedStepActionId = super.getArguments().containsKey("arg_transaction_stepaction_id")? getArguments().getString("arg_transaction_stepaction_id"):"";
        presenter.selectStep(selectedStepId,selectedStepActionId);

    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Removes the observer registered in onViewCreated before the view goes away.
            adapter.unregisterAdapterDataObserver(dataObserver);
        }

        unregisterForContextMenu(recyclerView);
        super.onDestroyView();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The up arrow enabled in onViewCreated closes the host activity instead of popping a back
        // stack.
        if (itemId == android.R.id.home) {
            getHostActivity().finish();
            return true;
        }


        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction_attachments, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) this.getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            // The up arrow and the options menu are enabled only when the toolbar actually became
            // the support action bar.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                this.setHasOptionsMenu(true);
            }
        }
        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.adapter = new TransactionAttachmentAdapter(getHostActivity(), getTransactionFromArguments());
        if(getArguments() != null) {
            // Defaults to false when the extra is absent. The adapter passes it on when opening an
            // attachment.
            Boolean fromTransactionOverview = getArguments().getBoolean("extra_is_from_transaction_overview", false);
            adapter.setFromTransactionOverview(fromTransactionOverview);
        }
        this.dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
            }
        };

        adapter.registerAdapterDataObserver(dataObserver);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        recyclerView.setAdapter(adapter);

        submitButton = (Button) view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        // The presenter is bound last: bindView runs refreshAttachments, which calls
        // setAttachments and needs the adapter and submit button already in place.
        if (presenter != null) {
            presenter.bindView(this);
        }
    }

    @Override
    public void onAttachmentReviewed(MandatoryReadAttachmentVO attachmentVO) {
        // The reviewed id goes into the session manager's list. All rows are then rebound so they
        // re-read their review state, and Submit is checked again.
        AppContext.getSessionManager().getReviewedIds().add(attachmentVO.id);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (submitButton != null) {
                submitButton.setEnabled(isAllReviewed());
            }
        }
    }

    /**
     * True only when every row's reference id is in the reviewed list, and true when there are
     * zero rows. For example, rows with ids A, B and C against reviewed {A, C} stop at B and
     * return false.
     */
    private boolean isAllReviewed() {
        List<String> reviewedIds = AppContext.getSessionManager().getReviewedIds();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (!reviewedIds.contains(adapter.getItem(i).reference.getId())) {
                return false;
            }
        }
        return true;
    }
}
