/*
 * Feeds a RecyclerView of pending action items, each a UserBinder whose item type selects an
 * e-sign, transaction or to-do presentation, plus an optional dismissible guide row kept at index
 * 0. updateItems replaces the list and inserts a blank placeholder first unless the
 * "show_guide_message" preference is set, and getItemViewType marks rows with an empty id as type
 * 1 so they get the guide layout. Binding fills icon, action text, title and relative time from an
 * entity built from the row's inner board id and item id. A click opens the chat through
 * MepClient, then queues an ExclusiveTask that waits for a chat activity and, after a delay, opens
 * the specific item; a not-found error shows a dialog instead.
 */
package app.binders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import util.StringUtils;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import app.analytics.EventTrackManager;
import app.callback.ProfileInteractorImpl;
import app.util.DateUtil;
import app.util.ExclusiveTask;
import app.util.SharedPrefsUtils;
import app.util.TaskQueue;

import dalrarix.MeetErrorCode;

import core.AppContext;

import java.util.ArrayList;
import java.util.List;

class ActionItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Public, so callers can read it; index 0 holds the guide placeholder whenever updateItems
     * added one, and the guide's delete click relies on that by removing index 0.
     */
    public List<UserBinder> items = new ArrayList<>();
    /**
     * Receives transactions from openTransactionChat; it may be null, and then the chat still
     * opens but no transaction is delivered.
     */
    ActionItemListener listener;
    /**
     * Used for inflating layouts, reading preferences and resources, and as the dialog context.
     */
    private Context context;

    public ActionItemsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Guide rows read nothing from items; they only need their delete icon tinted and wired.
        if (holder instanceof GuideViewHolder) {
            // The white tint applies only on API 29 (Q) and later in dark mode; the else branch
            // clears the filter so a holder never keeps a tint from an earlier bind.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && UiUtils.isDarkMode(context)) {
                ((GuideViewHolder) holder).deleteView.setColorFilter(Color.WHITE);
            } else {
                ((GuideViewHolder) holder).deleteView.setColorFilter(null);
            }
            ((GuideViewHolder) holder).deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Storing true makes later updateItems calls skip the placeholder, so the
                    // guide stays dismissed across refreshes.
                    SharedPrefsUtils.put(context, "show_guide_message", true);
                    // Assumes the guide sits at index 0, which updateItems ensures whenever it
                    // adds it.
                    items.remove(0);
                    notifyDataSetChanged();
                }
            });
        } else if (holder instanceof ActionItemViewHolder) {
            UserBinder binder = items.get(position);
            // An item counts as unread when it was enabled at or after the last time actions were
            // accessed: enabled 5000 with accessed 4000 shows the dot, accessed 6000 hides it.
            // INVISIBLE rather than GONE keeps the dot's space in the layout.
            if (binder.getEnabledTime() >= ProfileInteractorImpl.getInstance().getBinderInfo().getActionAccessedTime()) {
                ((ActionItemViewHolder) holder).unreadIndicator.setVisibility(View.VISIBLE);
            } else {
                ((ActionItemViewHolder) holder).unreadIndicator.setVisibility(View.INVISIBLE);
            }

            ((ActionItemViewHolder) holder).workFlowIndicator.setVisibility(binder.isBoardType100() ? View.VISIBLE : View.GONE);

            // getItemType must be non-null here; "signature" and "transaction" get their own
            // presentation, and any other value is shown as a to-do.
            if (binder.getItemType().equals("signature")) {
                ((ActionItemViewHolder) holder).imageView.setImageResource(R.drawable.ic_action_type_esign);
                // A SignatureFile is built from the inner board id and item id and then read for
                // its due date and name.
                SignatureFile signature = new SignatureFile();
                signature.setObjectId(binder.getInnerBoardId());
                signature.setId(binder.getItemId());
                // A due date of 0 or less means none is set; a set date that
                // DateUtil.isBeforeEndOfToday accepts switches the text to the due-now label.
                if (signature.getDueDate() > 0 && DateUtil.isBeforeEndOfToday(signature.getDueDate())) {
                    ((ActionItemViewHolder) holder).actionView.setText(R.string.E_sign_due_now);
                } else {
                    ((ActionItemViewHolder) holder).actionView.setText(R.string.Your_turn_to_sign);
                }
                ((ActionItemViewHolder) holder).titleView.setText(signature.getName());
                ((ActionItemViewHolder) holder).timeView.setText(DateUtil.formatRelativeTimeAgo(binder.getEnabledTime()));
                // The listener is set on every bind, replacing the one left by whatever row this
                // recycled holder showed before.
                holder.itemView.setOnClickListener(view -> openSignatureChat(binder, view));
            } else if (binder.getItemType().equals("transaction")) {
                // Same pattern as signatures: a transaction keyed by inner board id and item id
                // supplies the type, expiration, steps and title.
                BinderTransaction transaction = new BinderTransaction();
                transaction.setObjectId(binder.getInnerBoardId());
                transaction.setId(binder.getItemId());
                // transaction types: 10 approval, 20 acknowledgement, 30 file request
                if (transaction.getType() == 10) {
                    ((ActionItemViewHolder) holder).imageView.setImageResource(R.drawable.ic_action_type_approval);
                } else if (transaction.getType() == 20) {
                    ((ActionItemViewHolder) holder).imageView.setImageResource(R.drawable.ic_action_type_ackownledgement);
                } else if (transaction.getType() == 30) {
                    ((ActionItemViewHolder) holder).imageView.setImageResource(R.drawable.ic_action_type_file_request);
                } else {
                    ((ActionItemViewHolder) holder).imageView.setImageResource(R.drawable.ic_action_type_transaction);
                }
                // Chosen in two stages: a due-now label by type when the expiration date is set
                // and DateUtil.isBeforeEndOfToday accepts it, otherwise an assigned or
                // file-request status label by type.
                String actionText;
                if (transaction.getExpirationDate() > 0 && DateUtil.isBeforeEndOfToday(transaction.getExpirationDate())) {
                    actionText = transaction.getType() == 10 ? context.getResources().getString(R.string.Approval_due_now) :
                            transaction.getType() == 20 ? context.getResources().getString(R.string.Acknowledgement_due_now) :
                                    transaction.getType() == 30 ? context.getResources().getString(R.string.File_request_due_now) :
                                            context.getResources().getString(R.string.Transaction_due_now);

                } else {
                    if (transaction.getType() == 10) {
                        actionText = context.getResources().getString(R.string.Approval_assigned_to_you);
                    } else if (transaction.getType() == 20) {
                        actionText = context.getResources().getString(R.string.Acknowledgement_assigned_to_you);
                    } else if (transaction.getType() == 30) {
                        // For file requests a step with status 50 takes priority; only after that
                        // is the step count checked.
                        List<BinderTransaction.Step> steps = transaction.loadSteps();
                        boolean isReopened = false;
                        // A null step list is iterated as an empty one, so the loop needs no
                        // separate guard.
                        for (BinderTransaction.Step step : steps != null ? steps : new ArrayList<BinderTransaction.Step>()) {
                            // status 50 marks a reopened step
                            if (step.getStatus() == 50) {
                                isReopened = true;
                                break;
                            }
                        }
                        if (isReopened) {
                            actionText = context.getResources().getString(R.string.File_request_reopened);
                        } else if (steps == null || steps.size() != 2) {
                            // No steps, or any count other than exactly two, leaves the action
                            // text blank.
                            actionText = "";
                        } else {
                            // With exactly two steps, the second step's assignee decides: if it is
                            // the current user the row asks for review, otherwise it shows the
                            // file request as assigned.
                            if (steps.get(1).getAssignee().isMyself()) {
                                actionText = context.getResources().getString(R.string.File_request_needs_your_review);
                            } else {
                                actionText = context.getResources().getString(R.string.File_request_assigned_to_you);
                            }
                        }
                    } else {
                        actionText = context.getResources().getString(R.string.Transaction_assigned_to_you);
                    }
                }
                ((ActionItemViewHolder) holder).actionView.setText(actionText);
                ((ActionItemViewHolder) holder).titleView.setText(transaction.getTitle());
                ((ActionItemViewHolder) holder).timeView.setText(DateUtil.formatRelativeTimeAgo(binder.getEnabledTime()));
                // Transaction clicks go through openTransactionChat, which hands the item to the
                // listener once the chat is open.
                holder.itemView.setOnClickListener(view -> openTransactionChat(binder, view));
            } else {
                ((ActionItemViewHolder) holder).imageView.setImageResource(R.drawable.ic_action_type_to_do);
                // To-do rows build a TaskEntity the same way and use its due date in milliseconds
                // and its name.
                TaskEntity task = new TaskEntity();
                task.setObjectId(binder.getInnerBoardId());
                task.setId(binder.getItemId());
                if (task.getDueDateMillis() > 0 && DateUtil.isBeforeEndOfToday(task.getDueDateMillis())) {
                    ((ActionItemViewHolder) holder).actionView.setText(R.string.Todo_due_now);
                } else {
                    ((ActionItemViewHolder) holder).actionView.setText(R.string.Todo_assigned_to_you);
                }
                ((ActionItemViewHolder) holder).titleView.setText(task.getName());
                ((ActionItemViewHolder) holder).timeView.setText(DateUtil.formatRelativeTimeAgo(binder.getEnabledTime()));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Boards for which isBoardType100 is true are opened at feed sequence 0,
                        // all others at the binder's feed sequence.
                        MepClient.openChat(binder.getBoardId(), binder.isBoardType100() ? 0 : binder.getFeedSequence(), new ApiCallback<Void>() {
                            @Override
                            public void onCompleted(Void aVoid) {
                                // The item can only be opened once the chat screen exists, so the
                                // follow-up is queued as an ExclusiveTask whose shouldRun accepts
                                // only an OpenChat.ChatActivity.
                                TaskQueue.getInstance().enqueue(new ExclusiveTask() {
                                    @Override
                                    public boolean shouldRun(Activity activity) {
                                        return activity instanceof OpenChat.ChatActivity;
                                    }

                                    @Override
                                    public void run(Activity activity) {
                                        // new Handler() binds to the looper of the thread running
                                        // this task; the controller is looked up only after 500
                                        // ms, and if none is registered under the board id by then
                                        // nothing is opened.
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBoardId(), "ChatController");
                                                if (controller != null) {
                                                    // The controller identifies the to-do by its
                                                    // sequence passed as a string.
                                                    controller.openTodo("" + task.getSequence());
                                                }


                                            }
                                        }, 500);

                                    }
                                });
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                // Only a not-found error gets feedback; every other error code is
                                // ignored.
                                if (errorCode == MeetErrorCode.MEPObjectNotFoundError.getCode()) {
                                    showNoLongerExistsDialog();
                                }
                            }
                        });
                        // Logged when the click happens, before openChat reports success or
                        // failure.
                        EventTrackManager.getInstance().addClickEvent("action_items", "action_item");
                    }
                });
            }
            // The last row hides its divider and every other row shows it; both cases are set
            // because holders are recycled.
            if (position == getItemCount() - 1) {
                ((ActionItemViewHolder) holder).dividerView.setVisibility(View.GONE);
            } else {
                ((ActionItemViewHolder) holder).dividerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the chat for a transaction row and, once a chat activity is present and 500 ms have
     * passed, hands the listener a BinderTransaction keyed by board id and item id.
     */
    private void openTransactionChat(UserBinder binder, View view) {
        MepClient.openChat(binder.getBoardId(), binder.isBoardType100() ? 0 : binder.getFeedSequence(), new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                TaskQueue.getInstance().enqueue(new ExclusiveTask() {
                    @Override
                    public boolean shouldRun(Activity activity) {
                        return activity instanceof OpenChat.ChatActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Without a listener the chat still opens but the transaction
                                // itself is not shown.
                                if (listener != null) {
                                    BinderTransaction transaction = new BinderTransaction();
                                    transaction.setObjectId(binder.getBoardId());
                                    transaction.setId(binder.getItemId());
                                    listener.onTransactionSelected(transaction);
                                }
                            }
                        }, 500);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == MeetErrorCode.MEPObjectNotFoundError.getCode()) {
                    showNoLongerExistsDialog();
                }
            }
        });
    }

    /**
     * Works like openTransactionChat but opens the signature through the board's ChatController,
     * using the file id read from a SignatureFile, after a 1000 ms delay, and records the click
     * event.
     */
    private void openSignatureChat(UserBinder binder, View view) {
        MepClient.openChat(binder.getBoardId(), binder.isBoardType100() ? 0 : binder.getFeedSequence(), new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                TaskQueue.getInstance().enqueue(new ExclusiveTask() {
                    @Override
                    public boolean shouldRun(Activity activity) {
                        return activity instanceof OpenChat.ChatActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SignatureFile signature = new SignatureFile();
                                signature.setObjectId(binder.getBoardId());
                                signature.setId(binder.getItemId());
                                // The controller is fetched from ActionListenerManager by board id
                                // under the "ChatController" key and cast; if none is registered,
                                // nothing is opened.
                                ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBoardId(), "ChatController");
                                if (controller != null) {
                                    controller.openSignature("" + signature.getFileId());
                                }
                            }
                        }, 1000);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == MeetErrorCode.MEPObjectNotFoundError.getCode()) {
                    showNoLongerExistsDialog();
                }
            }
        });
        EventTrackManager.getInstance().addClickEvent("action_items", "action_item");
    }

    /**
     * Shown from the to-do, transaction and signature open paths when MEPObjectNotFoundError is
     * reported; the Dismiss button has no listener of its own.
     */
    final void showNoLongerExistsDialog() {
        new ColoredAlertDialogBuilder(context)
                .setTitle(AppContext.getString(R.string.No_longer_exists))
                .setMessage(AppContext.getString(R.string.This_content_may_have_been_deleted_or_otherwise_removed))
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 1 is the guide row and any other value the action
        // row. attachToRoot is false because the RecyclerView attaches the view itself.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.action_items_guide_layout, parent, false);
            return new GuideViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.action_items_item_layout, parent, false);
            return new ActionItemViewHolder(view);
        }
    }

    /**
     * Replaces every row with feeds and adds the blank guide placeholder back at index 0 unless
     * the guide was dismissed; feeds must not be null, and the whole list is redrawn.
     */
    public void updateItems(List<UserBinder> feeds) {
        items.clear();
        items.addAll(feeds);
        if (!SharedPrefsUtils.get(context, "show_guide_message", false)) {
            items.add(0, new UserBinder());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A row is the guide when its id is empty, which is how the placeholder from updateItems
        // is recognised; position must lie within items.
        if (StringUtils.isEmpty(items.get(position).getId())) {
            return 1;
        } else {
            return 2;
        }
    }

    public void setListener(ActionItemListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the views of one action row, looked up once when the holder is created.
     */
    class ActionItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView unreadIndicator;
        private ImageView imageView;
        private TextView actionView;
        private TextView titleView;
        private TextView timeView;
        private View dividerView;
        private ImageView arrowView;
        private WorkFlowIndicator workFlowIndicator;

        public ActionItemViewHolder(@NonNull View itemView) {
            super(itemView);
            unreadIndicator = itemView.findViewById(R.id.unread_indicator);
            imageView = itemView.findViewById(R.id.action_item_image);
            actionView = itemView.findViewById(R.id.tv_action_item_action);
            titleView = itemView.findViewById(R.id.tv_action_item_title);
            timeView = itemView.findViewById(R.id.tv_action_item_time);
            dividerView = itemView.findViewById(R.id.divider_view);
            arrowView = itemView.findViewById(R.id.open_action_item_arrow);
            // The open arrow is tinted with the theme's colorPrimary once, at creation, since
            // binding never changes it.
            arrowView.setColorFilter(MaterialColors.getColor(arrowView, R.attr.colorPrimary));
            workFlowIndicator = itemView.findViewById(R.id.iv_work_flow_icon);
        }
    }

    /**
     * Only the delete icon is looked up, because binding touches nothing else in the guide layout.
     */
    class GuideViewHolder extends RecyclerView.ViewHolder {

        private ImageView deleteView;

        public GuideViewHolder(@NonNull View itemView) {
            super(itemView);
            deleteView = itemView.findViewById(R.id.action_item_delete);

        }
    }

    /**
     * Implemented by the host to show a transaction after its chat has opened.
     */
    interface ActionItemListener {
        void onTransactionSelected(BinderTransaction binderTransaction);
    }
}
