/*
 * Shows one transaction's details, built either from a parceled transaction value object or from a
 * feed item's flow, and handles reassigning a step. onTransactionSelected stores the step and
 * launches a contact picker. handleResult then hands the picker result to BinderActionUtil with a
 * ReassignCallback, which submits the chosen user through the presenter. The fragment listens to
 * the TransactionProcessor singleton from onCreate until onDestroy, and each processing result
 * rebinds the view holder on the main thread.
 */
package app.binder.process;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.binder.files.FlowFilePicker;
import app.binder.model.FeedItem;
import app.notify.NotificationController;
import app.util.BinderActionUtil;

import binder.transaction.ui.TransactionDetailFragment;
import binder.transaction.ui.TransactionDetailViewHolder;

import chat.feed.DecoratedFeed;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.parceler.Parcels;

public class TransactionDetailsFragment extends TransactionDetailFragment implements TransactionProcessor.ProcessListener {

    public static final String TAG = TransactionDetailsFragment.class.getSimpleName();
    /**
     * The step being reassigned. It is set by onTransactionSelected, read by handleResult and by
     * the retry in ReassignCallback, and set back to null by ReassignResultCallback after a
     * successful submit. It is not saved in instance state.
     */
    BinderTransaction.Step selectedTransaction;
    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::handleResult);

    private void handleResult(ActivityResult result) {
        // Drops picker results when no step is selected, for example in a recreated fragment,
        // where the field starts null.
        if (selectedTransaction == null) return;
        ReassignCallback callback = new ReassignCallback(this);
        BinderActionUtil.onContactsPicked(result, selectedTransaction.getObjectId(), callback);
    }

    /**
     * Stores the transaction as a parceled BinderTransactionVO and stores its display title under
     * binderId. onCreate reads both back, and only a present binderId turns on the file picker,
     * the chat controller lookup and the presenter binder id.
     */
    public static TransactionDetailsFragment newTransactionInstance(
            UserBinderTransaction transaction, boolean show) {
        TransactionDetailsFragment f = new TransactionDetailsFragment();

        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(transaction);

        Bundle data = new Bundle();
        data.putParcelable("BinderTransactionVO", Parcels.wrap(vo));
        data.putString("binderId", transaction.getDisplayTitle());
        data.putBoolean("show_toolbar", show);
        f.setArguments(data);
        return f;
    }

    /**
     * Flow instances carry no binderId or transaction value object, so onCreate skips the binder
     * setup and takes the entity from binderFlow when that is set.
     */
    public static TransactionDetailsFragment newFlowInstance(FeedItem feedItem) {
        TransactionDetailsFragment f = new TransactionDetailsFragment();

        BinderFlowVO vo = new BinderFlowVO();
        vo.copyFrom(feedItem);

        Bundle data = new Bundle();
        data.putParcelable("BinderFlowVO", Parcels.wrap(vo));
        data.putBoolean("arg_flow_detail_show_keyboard", false);
        f.setArguments(data);
        return f;
    }

    @Override
    public void onSelected() {
        ColoredAlertDialogBuilder dialogBuilder = new ColoredAlertDialogBuilder(getContext());
        // The terms dialog can't be dismissed by tapping outside. Only Confirm refreshes the view,
        // while Cancel just closes it.
        dialogBuilder.setTitle(R.string.Terms_agreement)
                .setMessage(R.string.Terms_agreement_content)
                .setCancelable(false)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        refreshView();
                    }
                });
        dialogBuilder.show();
    }

    @Override
    protected TransactionDetailsView createFlowHelper() {
        // The layout is inflated without a parent and kept in the inherited mRootView and
        // viewHolder fields. This fragment serves the view as item listener, action listener and
        // action callback.
        mRootView = LayoutInflater.from(getHostActivity())
                .inflate(R.layout.layout_transaction_details_v3, null, false);
        viewHolder = new TransactionDetailsView(getContext(), mRootView, this, this, isFromTimeline());
        viewHolder.setActionCallback(this);
        return (TransactionDetailsView) viewHolder;
    }

    public void showDeletedAlert() {
        if (getHostActivity() == null) {
            return;
        }
        MXAlertDialog.showAlert(getContext(),
                getString(R.string.This_transaction_has_been_deleted), R.string.Dismiss, new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onButtonClicked() {
                        TransactionDetailsFragment.this.onClose();
                    }

                });
    }

    @Override
    public void showBinderDeletedAlert() {
        if (!Foreground.getInstance().isInForeground()) {
            return; // Activity is in background, ignore it.
        }
        // An attachment limit of 300 selects this fragment's own alert, which closes the fragment
        // on dismiss. Other values use the superclass alert.
        if (entity.getAttachmentLimit() == 300) {
            showDeletedAlert();
        } else {
            super.showBinderDeletedAlert();
        }
    }

    @Override
    protected void onFeedMenuItemExtra(MenuItem item, DecoratedFeed decoratedFeed) {
        if (decoratedFeed == null) {
            return;
        }
        // 1034: menu item that deletes the action attachment
        if (item.getItemId() == 1034 && presenter != null) {
           presenter.deleteActionAttachment(decoratedFeed.getFeed().getTransactionReference());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is assumed non-null, as both factory methods set it. A transaction value
        // object wins over the flow, and if neither is present, entity keeps its earlier value.
        if (getArguments().containsKey("BinderTransactionVO")) {
            BinderTransactionVO vo = Parcels.unwrap(getArguments().getParcelable("BinderTransactionVO"));
            entity = vo.toBinderTransaction();
        } else if (binderFlow != null) {
            // Opened from a flow (feed item): the transaction is the flow's base object.
            entity = (BinderTransaction) binderFlow.getBaseObject();
        }

        String binderId = null;
        if (getArguments().containsKey("binderId")) {
            binderId = getArguments().getString("binderId");
        }

        if (binderId != null) {
            attachmentHelper = new FlowFilePicker(this, mPermissionHelper, this, this);
            attachmentHelper.setBinderId(binderId);
            // The chat controller is looked up by binderId in the shared listener registry. It may
            // be missing, in which case chatConfig is left as it was.
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().
                    getObject(binderId, "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
            presenter.setBinderId(binderId);
        }

        // Listening starts once the entity is known and stops in onDestroy. onProcessResult checks
        // viewHolder for null before rebinding.
        TransactionProcessor.getInstance().addListener(this);
        presenter.setBaseObject(entity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TransactionProcessor.getInstance().removeListener(this);
        // Clears the opened binder id that showPreview records with the notification controller.
        NotificationController.getInstance().setOpenedBinderId(null);
    }

    @Override
    public boolean isAddButtonEnabled() {
        return canAddFile();
    }

    @Override
    public void onTransactionSelected(@NonNull final BinderTransaction.Step currentUserStep) {
        // Also the retry action of ReassignCallback's error dialog, which calls it again with the
        // same step. The picker is built from the step's object id and current assignee, and its
        // result arrives in handleResult.
        selectedTransaction = currentUserStep;
        final FragmentActivity parent = requireActivity();
        Intent intent = BinderActionUtil.createInviteIntentForAssignee(parent,
                currentUserStep.getObjectId(), currentUserStep.getAssignee());
        resultLauncher.launch(intent);
    }

    @Override
    public void showPreview(FeedItem item) {
        // A non-null item replaces the entity with its base object and records its display title
        // as the opened binder id. After the superclass shows the preview, the presenter leaves
        // the binder.
        if (item != null) {
            entity = (BinderTransaction) item.getBaseObject();
            NotificationController.getInstance().setOpenedBinderId(entity.getDisplayTitle());
        }
        super.showPreview(item);

        if (presenter != null) {
            presenter.leaveBinder();
        }
    }

    @Override
    public void showConflictError() {
    }

    @Override
    public void onProcessResult(int success, int total, int processed) {
        // The counts are ignored and the result only triggers a rebind. The rebind is posted to
        // the main looper so the view work runs on the UI thread, whatever thread the processor
        // calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TransactionDetailViewHolder holder = viewHolder;
                if (holder != null) {
                    holder.onBindComplete();
                }
            }
        });
    }
}
