/*
 * Binds one transaction into a detail layout: header, title, subtitle, content or card, expiry,
 * status, attachment rows, a step progress ring and the assignee list. The row stays hidden until
 * onBindItem gets a non-null item. It then runs the bind methods in a fixed order and calls the
 * subclass hook onBindComplete; bindSteps and bindAttachments are public and run on demand. Action
 * buttons appear only for the current user's step, and only when that step sits in the earliest
 * order group still open. A button click either opens the attachment screen or submits through
 * TransactionProcessor, recording step, action and button so retryAction can replay the last
 * submission.
 */
package binder.transaction.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.TodoEntity;
import app.binder.model.BoardUser;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.TransactionActivityHelper;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.cards.CardsFactory;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import app.binder.files.BinderItemViewHolder;
import app.binder.process.TransactionProcessor;
import app.board.helpers.CollectionUtils;
import app.board.helpers.FileNameUtils;
import core.AppContext;
import app.util.AvatarImageLoader;
import app.util.DateUtil;
import app.util.EntityFileUtil;
import app.util.PageHelper;
import app.util.PostActivityUtil;
import app.youtube.YouTubeVideo;
import org.parceler.Parcels;

import java.util.List;

public abstract class TransactionDetailViewHolder extends BinderItemViewHolder<BinderTransaction> {

    protected ViewGroup attachmentContainer;
    protected LinearLayout attachmentList;
    protected TextView expiryDateView;
    private final FlexibleRichTextView contentView;
    protected LinearLayout stepContainer;
    protected TextView titleView;
    protected TextView subtitleView;
    protected TransactionStatusView2 statusView;
    protected TextView progressCountView;
    protected TransactionProgressView progressView;
    protected LinearLayout buttonsLayout;
    protected LinearLayout secondaryButtonsLayout;
    private LinearLayout cardLayout;
    protected ProcessingView processingView;
    protected TextView approvedView;

    /**
     * Forwarded as "extra_is_from_transaction_overview" when the attachment screen is opened.
     */
    protected boolean isFromOverview;

    /**
     * Written by openStepDetail and onActionClicked, and read back by retryAction; all three stay
     * null until one of those has run.
     */
    protected BinderTransaction.Step currentStep;
    protected BinderTransaction.StepAction currentAction;
    protected View currentView; //clicked button

    /**
     * Looked up again on every bind, using the item's object id and the "ChatController" key.
     */
    protected ChatControllerImpl chatController;

    /**
     * Used only for items whose attachment limit equals 200; other items are processed without a
     * callback.
     */
    private TransactionProcessor.ProcessListener actionCallback;
    protected TransactionActionListener actionListener;


    public void setActionCallback(TransactionProcessor.ProcessListener actionCallback) {
        this.actionCallback = actionCallback;
    }

    /**
     * Many views are looked up by id and may be absent from a given layout, which is why most
     * later uses check for null. The content width is the screen width minus 32 dp of margin; for
     * example, a 360 dp wide screen leaves 328 dp for text and images.
     */
    public TransactionDetailViewHolder(Context context, View itemView
            , ItemActionListener listener, TransactionActionListener actionListener, boolean isFromOverview) {
        super(context, itemView, listener);

        this.isFromOverview = isFromOverview;
        this.actionListener = actionListener;

        attachmentContainer = itemView.findViewById(R.id.layout_transaction_attachment);
        attachmentList = itemView.findViewById(R.id.layout_transaction_attachment_list);
        expiryDateView = itemView.findViewById(R.id.tv_expiry_date);
        contentView = itemView.findViewById(R.id.tv_transaction_content);
        if (null != contentView) {
            contentView.setImgClickable(true);
            contentView.setTextColor(MaterialColors.getColor(contentView,R.attr.colorOnSurface));
            contentView.setContentWidth((int) DimenUtil.getScreenSize(this.context).width - DimenUtil.dpToPx(context, 32.0f));
            contentView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onClick(View view) {

                }

                @Override
                public boolean onLongClick(View view) {
                    if (null != itemView) {
                        itemView.performLongClick();
                    }
                    return true;
                }

                public void onTap(View view) {

                }

                @Override
                public void onVideoClick(YouTubeVideo youTubeVideo) {

                }

                @Override
                public void onImageClick(ImageView imageView) {

                }
            });
            contentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (null != itemView) {
                        itemView.performLongClick();
                    }
                    return true;
                }
            });
        }
        stepContainer = itemView.findViewById(R.id.step_container);
        titleView = itemView.findViewById(R.id.tv_title);
        subtitleView = itemView.findViewById(R.id.tv_subtitle);
        statusView = itemView.findViewById(R.id.tran_status);
        if (null != statusView) {
            statusView.setBackgroundResource(R.drawable.bg_transaction_detail_display_status);
        }
        progressCountView = itemView.findViewById(R.id.progress_count);
        progressView = itemView.findViewById(R.id.transaction_progress);
        buttonsLayout = itemView.findViewById(R.id.layout_buttons);
        secondaryButtonsLayout = itemView.findViewById(R.id.layout_buttons_2);
        cardLayout = itemView.findViewById(R.id.layout_card);
        processingView = itemView.findViewById(R.id.processingView);
        approvedView = itemView.findViewById(R.id.tv_approved);

        // Starts hidden; only onBindItem with a non-null item makes the row visible.
        itemView.setVisibility(View.GONE);
    }

    /**
     * Set just before a direct submit. While true, further submit clicks are ignored, but opening
     * the mandatory-attachment screen is not blocked.
     */
    public boolean actionInProgress = false;

    protected boolean isExpanded = false;

    /**
     * Swaps the buttons for the spinner first, then sends the action. Items whose attachment limit
     * equals 200 go through processWithCallback with actionCallback; all others use plain process.
     * The acted log is posted after either call.
     */
    private void submitAction(View v, BinderTransaction.Step step, BinderTransaction.StepAction action) {
        showProcessing(v);
        if (item.getAttachmentLimit() == 200) {
            TransactionProcessor.getInstance().processWithCallback(item, step, action, actionCallback);
        } else {
            TransactionProcessor.getInstance().process(item, step, action);
        }

        PostActivityUtil.postTransactionActedLog(item);
    }

    /**
     * Bolds the creator's name when the header view exists, then shows creator and creation time.
     */
    private void bindHeader() {
        if (null != nameAndTime) {
            nameAndTime.setNameTextBold(true);
        }
        showNameAndTime(item.getCreator(), item.getCreatedTime());
    }

    /**
     * A non-empty card string replaces the rich text entirely: the text view is hidden and a
     * freshly built card view fills cardLayout. Otherwise the card area is hidden. The branding
     * colour is set on the factory before the card view is created, falling back to transparent
     * when the theme has no primary colour.
     */
    private void bindContent() {
        String card = item.getCard();
        if (!TextUtils.isEmpty(card)) {
            //when card view
            if (null != contentView) {
                contentView.setVisibility(View.GONE);
            }

            CardsFactory.setBrandingColor(MaterialColors.getColor(context,R.attr.colorPrimary,Color.TRANSPARENT));
            View cardView = CardsFactory.createDetailView(context, card, true, null);
            if (null != cardLayout) {
                cardLayout.removeAllViews();
                cardLayout.addView(cardView);
                cardLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != contentView) {
                contentView.setVisibility(View.VISIBLE);

                contentView.setText(item.getContent());
            }

            if (null != cardLayout) {
                cardLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the subtitle only when it is non-empty. Otherwise the view is hidden, so an old
     * subtitle from a previous bind cannot stay visible.
     */
    private void bindSubtitle() {
        if (!TextUtils.isEmpty(item.getSubTitle())) {
            if (null != subtitleView) {
                subtitleView.setText(item.getSubTitle());
                subtitleView.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != subtitleView) {
                subtitleView.setVisibility(View.GONE);
            }
        }
    }

    private void bindTitle() {
        if (null != titleView) {
            titleView.setText(item.getTitle());
        }

    }

    /**
     * Clears and hides the action buttons and shows the spinner. Unlike most binders here, it
     * assumes secondaryButtonsLayout and processingView exist.
     */
    private void showProcessing(View v) {
        secondaryButtonsLayout.removeAllViews();
        secondaryButtonsLayout.setVisibility(View.GONE);
        processingView.setVisibility(View.VISIBLE);
        processingView.show();
    }

    /**
     * Remembers step, action and button so retryAction can replay them later. It then copies the
     * bound item into a BinderTransactionVO and passes it, parcelled, together with the step id,
     * action id and overview flag. These arguments go to a stacked activity hosting
     * TransactionAttachmentsFragment.
     */
    public void openStepDetail(View view, @NonNull BinderTransaction transaction, @NonNull BinderTransaction.Step step,
                               @NonNull BinderTransaction.StepAction action) {
        currentStep = step;
        currentAction = action;
        currentView = view;

        Bundle args = new Bundle();
        BinderTransactionVO transactionVO = new BinderTransactionVO();
        transactionVO.copyFrom(item);
        args.putParcelable("arg_binder_transaction", Parcels.wrap(transactionVO));
        args.putString("arg_transaction_step_id", step.getId());
        args.putString("arg_transaction_stepaction_id", action.id);
        args.putBoolean("extra_is_from_transaction_overview", isFromOverview);
        DimenUtil.startActivity(context, MXStackActivity.class, TransactionAttachmentsFragment.class.getName(), args);
    }

    /**
     * Only a positive expiration date is shown, formatted as date and time. A value of 0 or less
     * hides the view.
     */
    protected void bindExpiry() {
        long expiryDate = item.getExpirationDate();
        if (null != expiryDateView) {
            expiryDateView.setVisibility(expiryDate > 0 ? View.VISIBLE : View.GONE);
        }
        if (expiryDate > 0 && null != expiryDateView) {
            expiryDateView.setText(AppContext.getString(R.string.Expiry_Date_, DateUtil.formatDateTimeOption(expiryDate, false)));
        }
    }

    /**
     * The container is shown only when the list is non-empty. The list view is cleared before
     * re-adding, so a rebind does not duplicate rows. A null list is not handled.
     */
    public void bindAttachments(List<TodoEntity> attachments) {
        if (attachments.size() > 0) {
            attachmentContainer.setVisibility(View.VISIBLE);
        } else {
            attachmentContainer.setVisibility(View.GONE);
        }

        if (null != attachmentList) {
            attachmentList.removeAllViews();
        }
        if (!attachments.isEmpty()) {
            for (TodoEntity attachment : attachments) {
                addAttachmentView(attachment);
            }
        }
    }

    /**
     * Called at the end of onBindItem and again whenever the fragment reports new steps, so
     * subclasses decide what to rebuild there.
     */
    public abstract void onBindComplete();

    /**
     * Walks the steps once to count completed ones, meaning those with at least one action log. It
     * also finds the first open step's order group and the first step assigned to the current
     * user. The results drive the progress ring, the action buttons and the assignee list. An
     * empty list gives 0/0 with DONE status and no buttons.
     */
    public void bindSteps() {
        List<BinderTransaction.Step> steps = ((BinderTransaction) item).loadSteps();

        //update progress
        int completedStepNum = 0;
        int stepNum = 0;

        // MIN_VALUE marks "not found yet"; currentUserIndex and minIndex are 1-based.
        int currentUserOrderNum = Integer.MIN_VALUE; //invalid order
        int currentUserIndex = 0;
        int maxStepOrderNum = 0;
        int prevStepOrderNum = Integer.MIN_VALUE;

        int minOrderNum = Integer.MIN_VALUE;
        int minIndex = 0;

        for (BinderTransaction.Step step : steps) {
            ++stepNum;

            List<BinderTransaction.ActionLog> logs = step.getActionLogs();
            BinderTransaction.ActionLog log = null;

            if (!CollectionUtils.isEmpty(logs)) {
                log = logs.get(logs.size() - 1);
            }

            if (null != log) {
                ++completedStepNum;
            } else {
                // Only the first step without a log sets minOrderNum; later open steps in other
                // groups do not move it.
                if (minOrderNum == Integer.MIN_VALUE) {
                    minOrderNum = step.getOrderNumber();
                    minIndex = stepNum;
                }
            }

            BoardUser assignee = step.getAssignee();

            if (null != assignee && assignee.isMyself()) {
                if (currentUserOrderNum == Integer.MIN_VALUE) {
                    currentUserOrderNum = step.getOrderNumber();
                    currentUserIndex = stepNum;
                }
            }

            // Groups are counted whenever the order number differs from the previous step. Equal
            // order numbers therefore form one group only when they are adjacent in the list.
            if (step.getOrderNumber() != prevStepOrderNum) {
                ++maxStepOrderNum;

                prevStepOrderNum = step.getOrderNumber();
            }

            // Makes minIndex the 1-based group number of the first open step. For example, orders
            // [1, 1, 2, 3] with only the first step logged give minOrderNum 1 and minIndex 1, and
            // the ring shows 1/4.
            if (step.getOrderNumber() == minOrderNum) {
                minIndex = maxStepOrderNum;
            }
        }

        progressView.setMaxNum(steps.size());
        progressView.setProgressNum(completedStepNum);
        progressView.setStartAngle(-90f);
        // Status 50 shows the cancel ring and the Canceled label instead of a count. Any other
        // status shows "completed/total" and is DONE only when every step has a log.
        if (item.getStatus() == 50) {
            progressView.setStatus(TransactionProgressView.ProgressStatus.CANCEL);
            progressCountView.setText(context.getString(R.string.Canceled));
            progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_rejected_border));
        } else {
            if (completedStepNum == steps.size()) {
                progressView.setStatus(TransactionProgressView.ProgressStatus.DONE);
            } else {
                progressView.setStatus(TransactionProgressView.ProgressStatus.PROGRESS);
            }
            progressCountView.setText(completedStepNum + "/" + steps.size());
            progressCountView.setTextColor(MaterialColors.getColor(progressCountView, R.attr.colorOnSurfaceVariant));
        }

        //check if it's min and current user's turn 
        if (minOrderNum != Integer.MIN_VALUE
                && minOrderNum == currentUserOrderNum
                && item.getStatus() == 10) {

            buttonsLayout.setVisibility(View.VISIBLE);
            bindActions(item, steps.get(currentUserIndex - 1), item.getStatus() == 10);

        } else {
            buttonsLayout.setVisibility(View.GONE);
        }

        if (stepContainer != null) {
            stepContainer.removeAllViews();

            // Recomputes the same group numbering as the first loop, so each assignee row gets its
            // 1-based group number alongside minOrderNum and minIndex.
            int sequence = 0;
            int prevOrder = Integer.MIN_VALUE;
            for (BinderTransaction.Step step : steps) {
                if (step.getOrderNumber() != prevOrder) {
                    ++sequence;
                    prevOrder = step.getOrderNumber();
                }
                TransactionActivityHelper.addAssigneeItem(context, stepContainer, item, step, minOrderNum, sequence, minIndex, true);
            }
        }

    }

    /**
     * Rebuilds one button per action of the step. The "branding" style gets the filled layout and
     * every other style the outlined one. Each button carries its action as its tag, and the row
     * is made visible even when the step has no actions.
     */
    public void bindActions(BinderTransaction transaction, BinderTransaction.Step step, boolean enable) {
        secondaryButtonsLayout.removeAllViews();

        for (BinderTransaction.StepAction action : step.getActions()) {
            int layout = R.layout.layout_transaction_details_action_outlined_button;
            if (TextUtils.equals(action.style, "branding")) {
                layout = R.layout.layout_transaction_details_action_filled_button;
            }

            View button = LayoutInflater.from(context).inflate(layout, null, false);
            Button btn = button.findViewById(R.id.btn_action_1);
            btn.setText(action.text);
            btn.setTag(action);
            btn.setEnabled(enable);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClicked(btn, transaction, step, action);
                }
            });
            secondaryButtonsLayout.addView(button);
        }

        secondaryButtonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Status 50 shows the expired badge. Otherwise the badge appears only when a display status
     * exists and its text is non-empty.
     */
    protected void bindStatus() {
        if (item != null && statusView != null) {
            if (item.getStatus() == 50) {
                statusView.setVisibility(View.VISIBLE);
                statusView.showExpired();
            } else {
                BinderTransaction.DisplayStatus eventStatus = item.getDisplayStatus();

                if (null != eventStatus) {
                    if (TextUtils.isEmpty(eventStatus.text)) {
                        statusView.setVisibility(View.GONE);
                    } else {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setStatus(eventStatus);
                    }

                } else {
                    statusView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The bind order is fixed: header, expiry, title, subtitle, content and status, then
     * onBindComplete. Steps and attachments are not bound here. The chat controller is refreshed
     * first, on every bind.
     */
    @Override
    public void onBindItem(int position) {
        super.onBindItem(position);

        if (null != item) {
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(item.getObjectId(), "ChatController");

            itemView.setVisibility(View.VISIBLE);
            bindHeader();
            bindExpiry();
            bindTitle();
            bindSubtitle();
            bindContent();
            bindStatus();

            onBindComplete();
        }
    }

    /**
     * Passes the recorded values straight through; the button shown in the spinner is the one
     * recorded with them.
     */
    public void retryAction() {
        // Reuses the step, action and view recorded by openStepDetail or a direct submit; until one
        // has run they are null.
        submitAction(currentView, currentStep, currentAction);
    }

    /**
     * Only the first reference of an attachment becomes a row. Attachments that are null or have
     * no references add nothing. The row is added to the list before it is filled in.
     */
    protected void addAttachmentView(TodoEntity attachment) {
        String title = null;
        PageEntity pageEntity = null;
        EntityBase entity = null;

        List<EntityBase> entities = null != attachment ? attachment.getReferences() : null;
        if (null != attachment && null != entities && !entities.isEmpty()) {
            entity = entities.get(0);
        }

        if (null != entity) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.mx_item_transaction_attachments, null);
            attachmentList.addView(itemView);

            TextView tvTitle = itemView.findViewById(R.id.tv_name);
            ImageView ivPageThumb = itemView.findViewById(R.id.iv_thumbnail);

            if (entity instanceof BinderFile) {
                BinderFile bf = (BinderFile) entity;
                pageEntity = bf.getFirstPage();
                title = bf.getName();
            } else if (entity instanceof PageEntity) {
                pageEntity = (PageEntity) entity;
                title = pageEntity.getName();
            }
            // When neither the file name nor the page name gives a title, the page type label is
            // used. If that is empty too, the title is blanked instead of keeping stale text.
            if (TextUtils.isEmpty(title)) {
                title = PageHelper.getPageTypeLabel(pageEntity);
            }
            if (!TextUtils.isEmpty(title)) {
                tvTitle.setText(title);
            } else {
                tvTitle.setText("");
            }

            // A page gives a thumbnail with a generic-file placeholder. Without a page, the icon
            // is chosen from the file's extension.
            if (null != pageEntity) {
                AvatarImageLoader.loadPageThumbnailWithPlaceholder(pageEntity, ivPageThumb, R.drawable.ic_file_generic);
            } else {
                ivPageThumb.setImageResource(EntityFileUtil.getFileIcon(FileNameUtils.getFileExtension((BinderFile) entity)));
            }
            EntityBase finalEntity = entity;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is passed to the holder's ItemActionListener with the referenced
                    // entity, not with the attachment wrapper.
                    if (null != listener) {
                        listener.onItemAction(finalEntity);
                    }
                }
            });
        }

    }

    /**
     * Adds nothing to the superclass click handling.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    /**
     * The checks run in a fixed order. First, an item with status 50 only shows the expired
     * dialog. Next, an action with mandatory-read attachments opens the attachment screen, even
     * while another submit is in progress. Only then does the in-progress flag block repeats.
     * Otherwise the step, action and button are recorded for retryAction before submitting.
     */
    protected void onActionClicked(Button button, BinderTransaction transaction, BinderTransaction.Step step, BinderTransaction.StepAction action) {
        if (transaction.getStatus() == 50) {
            TransactionActivityHelper.showTransactionExpiredDialog(context);
            return;
        }

        //has mandatory read attachment?
        List<BinderTransaction.MandatoryReadAttachment> attachments = transaction.getMandatoryReadAttachments(step, action);
        if (attachments != null && !attachments.isEmpty()) {
            openStepDetail(button, transaction, step, action);
            return;
        }

        if (actionInProgress) {
            return;
        }

        actionInProgress = true;
        currentStep = step;
        currentAction = action;
        currentView = button;
        submitAction(button, step, action);
    }


    /**
     * Step actions raised from the detail row. The fragment in this package implements it, passing
     * each call to its presenter and to the callback URL.
     */
    public interface TransactionActionListener {
        void onStepsSelected(List<BinderTransaction.Step> steps, BinderTransaction.StepAction action);

        void onTransactionChanged();

        void onStepActionClicked(BinderTransaction.Step step, BinderTransaction.StepAction action, int index);

    }


}
