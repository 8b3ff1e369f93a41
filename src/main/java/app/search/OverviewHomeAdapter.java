/*
 * Feeds a RecyclerView with either a short list of files (mode 1) or a short list of pending
 * actions (mode 2), where actions are e-signatures, to-dos and transactions. setItems copies the
 * search results into items, and rebuildRows flattens them into rows of typed entries: header,
 * empty message, footer, no-pending message, action and file. getItemViewType, onCreateViewHolder
 * and onBindViewHolder then turn each row into the matching holder. Tapping a file or action
 * starts a BinderLoader, held in currentRequest behind a cancellable progress HUD. Its callback
 * navigates to the content, shows a not-found dialog, or offers a retry that restarts the same
 * request.
 */
package app.search;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.ActivityStarter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.analytics.EventTrackManager;
import app.binder.model.BoardUser;
import app.binder.model.FeedItem;
import app.board.helpers.FileNameUtils;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import core.AppContext;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import util.StringUtils;
import app.util.DateTimeUtils;
import app.util.EntityFileUtil;
import app.util.PageHelper;
import app.util.UserNameUtil;

import org.parceler.Parcels;

import todo.TodoDetailsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Row view types used across the adapter are 1 header, 3 empty message, 5 footer, 9 no pending
 * actions, 10 action and 11 file. rebuildRows writes these codes and onCreateViewHolder reads
 * them, so a new row kind needs a code in both places plus a holder and a bind branch.
 */
public class OverviewHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Adapter-owned copy of the latest results. rebuildRows sorts it in place and
     * selectPriorityActions removes entries from it, so after a rebuild it can differ in order and
     * size from the list handed to setItems.
     */
    private List<GlobalSearchInteractor.SearchItem> items = new ArrayList<>();

    /**
     * Display rows rebuilt from items on every setItems. Adapter positions index straight into
     * this list, so it must only change together with a notify call.
     */
    private List<SearchRow> rows = new ArrayList<>();

    /**
     * Value 1 selects the files layout, and value 2 selects the actions layout with header and
     * footer. Any other value leaves rows empty, so the list shows nothing.
     */
    private int mode;

    /**
     * Used with Collections.sort, which is stable, so actions of equal priority keep the order
     * they arrived in.
     */
    private Comparator<GlobalSearchInteractor.SearchItem> sortComparator = (item1, item2) -> {
        return compareActionPriority(item1, item2);
    };

    private Context context;
    private GlobalSearchInteractor.SearchItem selectedItem;
    private int selectedPosition;
    private int completedCount;
    /**
     * Loader for the item the user last tapped, or null when nothing is loading. Every start
     * method cancels it before replacing it, so at most one load is in flight and late results
     * from an older tap are dropped.
     */
    private BinderLoader currentRequest;

    public OverviewHomeAdapter(int mode, Context context) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // The row's type doubles as the view type, so onCreateViewHolder only ever receives one of
        // the codes written in rebuildRows.
        return rows.get(position).getType();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each known type inflates its own layout with attachToRoot false, as RecyclerView
        // requires. A type outside the six listed gets no holder.
        if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_overview_home_item_empty, parent, false);
            return new EmptyViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_overview_home_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 5) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_overview_home_foot, parent, false);
            return new FooterViewHolder(view);
        } else if (viewType == 11) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_overview_home_file_item, parent, false);
            return new FileViewHolder(view);
        } else if (viewType == 10) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_actions_content, parent, false);
            return new ActionViewHolder(view);
        }  else if (viewType == 9){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_overview_home_no_uncompleted_item, parent, false);
            return new NoUncompletedViewHolder(view);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class, which follows from the view type chosen for this position.
        // Footer labels are parsed as HTML, while empty and no-pending labels are set as plain
        // text.
        SearchRow row = rows.get(position);
        if (holder instanceof HeaderViewHolder) {
            bindHeaderViewHolder((HeaderViewHolder)holder, row);
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).messageText.setText(Html.fromHtml(row.getLabel()));
        } else if (holder instanceof FileViewHolder) {
            bindFileViewHolder((FileViewHolder)holder, row);
        } else if (holder instanceof ActionViewHolder) {
            bindActionViewHolder((ActionViewHolder)holder, row);
        } else if (holder instanceof NoUncompletedViewHolder) {
            ((NoUncompletedViewHolder) holder).titleText.setText(row.getLabel());
        } else if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).emptyText.setText(row.getLabel());
        }
    }

    private void bindHeaderViewHolder(HeaderViewHolder holder, SearchRow row) {
        holder.titleText.setText(row.getLabel());
        // The View all button is bound for every header but only acts in mode 2. There it opens
        // the full actions list and records an overview click event, so headers in any other mode
        // do nothing on tap.
        holder.viewAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 2) {
                    context.startActivity(OverviewActivity.createActionsIntent(context));
                    EventTrackManager.getInstance().addClickEvent("overview", "esign_view_all");
                }
            }
        });
    }

    private void bindActionViewHolder(ActionViewHolder holder, SearchRow row) {
        // Only action rows reach this method, and they always carry an item. The guard just stops
        // an item-less row from dereferencing a null entity.
        if (row.getItem() == null) {
            return;
        }
        BoardUser boardUser = null;
        List<com.belrazo.binder.model.entity.UserBase> roleAssignees = new ArrayList<>();
        // The entity's object id names the binder the action lives in. The workflow indicator
        // shows only when that binder is the standard type, and the same binder later decides
        // whose name appears as creator.
        Binder2 binderInfo = new Binder2(row.getItem().getEntity().getObjectId());
        holder.workFlowIndicator.setVisibility(binderInfo.isStandardType() ? View.VISIBLE : View.GONE);
        // These locals are filled by whichever entity branch matches and rendered together
        // afterwards. An entity of any other class leaves them at their defaults: empty title and
        // type, time 0, no due date, not my turn.
        boolean isMyTurn = false;
        String title = "";
        String type = "";
        long createTime = 0;
        long dueDate = 0;
        if (row.getItem().getEntity() instanceof SignatureFile) {
            SignatureFile signatureFile = (SignatureFile) row.getItem().getEntity();
            title = signatureFile.getName();
            type = AppContext.getString(R.string.E_Sign);
            createTime = signatureFile.getCreatedTime();
            boardUser = signatureFile.getCreator();
            dueDate = signatureFile.getDueDate();

            // Every signee that has an actor joins the cover list, and signees without one are
            // skipped.
            for (SignatureRequest signee : signatureFile.getSignees()) {
                if (signee.getActor() != null) {
                    roleAssignees.add(signee.getActor());
                }
            }
            // It is the current user's turn only when a next pending signee exists, that signee
            // has an actor, and the actor is the current user. compareActionPriority and
            // selectPriorityActions use the same test, so sorting matches the badge shown here.
            isMyTurn = signatureFile.getNextPendingSignee() != null && signatureFile.getNextPendingSignee().getActor() != null
                    && signatureFile.getNextPendingSignee().getActor().isMyself();
            holder.iconView.setImageResource(R.drawable.ic_action_type_esign);
            holder.itemView.setOnClickListener(v -> {
                onSignNowClick(row, signatureFile, v);
            });
        } else if (row.getItem().getEntity() instanceof TaskEntity) {
            TaskEntity taskEntity = (TaskEntity) row.getItem().getEntity();
            title = taskEntity.getName();
            type = AppContext.getString(R.string.To_Do_);
            createTime = taskEntity.getCreatedTime();
            boardUser = taskEntity.getCreator();
            dueDate = taskEntity.getDueDate();
            // A to-do counts as the user's turn only when its assignee is the current user. A
            // to-do without an assignee shows Pending and contributes no one to the cover.
            if (taskEntity.getAssignee() != null) {
                isMyTurn = taskEntity.getAssignee().isMyself();
                roleAssignees.add(taskEntity.getAssignee());
            }
            holder.iconView.setImageResource(R.drawable.ic_action_type_to_do);
            holder.itemView.setOnClickListener(v -> {
                onTodoClick(row, taskEntity, v);
            });
        } else if (row.getItem().getEntity() instanceof BinderTransaction) {
            BinderTransaction transaction = (BinderTransaction) row.getItem().getEntity();
            isMyTurn = transaction.isMyTurn();
            title = transaction.getTitle();
            // The transaction type code picks the label and icon: 10 approval, 20 acknowledgement,
            // 30 file request, 40 meeting request, and anything else the generic transaction
            // label. Code 40 reuses the generic transaction icon.
            if (transaction.getType() == 10) {
                type = context.getString(R.string.Approval);
                holder.iconView.setImageResource(R.drawable.ic_action_type_approval);
            } else if (transaction.getType() == 20) {
                type = context.getString(R.string.Acknowledgement);
                holder.iconView.setImageResource(R.drawable.ic_action_type_ackownledgement);
            } else if (transaction.getType() == 30) {
                type = context.getString(R.string.File_Request);
                holder.iconView.setImageResource(R.drawable.ic_action_type_file_request);
            } else if (transaction.getType() == 40){
                type = context.getString(R.string.Meeting_Request);
                holder.iconView.setImageResource(R.drawable.ic_action_type_transaction);
            } else {
                type = context.getString(R.string.Transaction);
                holder.iconView.setImageResource(R.drawable.ic_action_type_transaction);
            }
            createTime = transaction.getCreatedTime();
            boardUser = transaction.getCreator();
            // Transactions have no due date of their own here, so their expiration date drives the
            // Overdue and Due Today label.
            dueDate = transaction.getExpirationDate();
            // Each step's assignee, where present, is added to the cover list. A transaction with
            // three assigned steps and one unassigned step therefore passes three users.
            for (BinderTransaction.Step step : transaction.loadSteps()) {
                BoardUser assignee = step.getAssignee();
                if (assignee != null) {
                    roleAssignees.add(assignee);
                }
            }
            holder.itemView.setOnClickListener(v -> {
                onTransactionClick(row, transaction, v);
            });
        }
        // When the creator is a team user inside a standard binder, the subtitle names the binder
        // owner instead.
        BoardUser creator = boardUser;
        if (creator.isTeamUser() && binderInfo.isStandardType()) {
            creator = binderInfo.getOwner();
        }
        holder.titleView.setText(title);
        holder.typeView.setText(type);
        // The subtitle joins the formatted creation time and the creator's group display name with
        // a bullet, for example "<date> • <name>".
        holder.subtitleView.setText(String.format("%1$s • %2$s", DateTimeUtils.formatDefault(createTime), UserNameUtil.getGroupDisplayName(creator)));
        // A due date of 0 means none. Only a due date already in the past shows a label: Due Today
        // if that moment falls on today, otherwise Overdue. A future or absent due date hides the
        // label, and dueTimeView is hidden in every case.
        if (dueDate != 0 && dueDate < System.currentTimeMillis()) {
            if (DateTimeUtils.isToday(dueDate)) {
                holder.dueView.setText(context.getResources().getString(R.string.Due_Today));
            } else {
                holder.dueView.setText(context.getResources().getString(R.string.Overdue));
            }

            holder.dueTimeView.setVisibility(View.GONE);
            holder.dueView.setVisibility(View.VISIBLE);
        } else {
            holder.dueView.setVisibility(View.GONE);
            holder.dueTimeView.setVisibility(View.GONE);
        }

        // Both branches set background, padding, text colour and text. A recycled holder therefore
        // never keeps the previous row's green Your Turn style on a pending row.
        if (isMyTurn) {
            holder.yourTurnView.setBackgroundResource(R.drawable.bg_actions_your_turn_view);
            holder.yourTurnView.setPadding(AppContext.getDimensionPixelSize(R.dimen.dimen_8), 0, AppContext.getDimensionPixelSize(R.dimen.dimen_8), 0);
            holder.yourTurnView.setTextColor(AppContext.getColor(R.color.color_actions_green));
            holder.yourTurnView.setText(R.string.Your_Turn);
        } else {
            holder.yourTurnView.setBackgroundResource(R.drawable.bg_actions_type_view);
            holder.yourTurnView.setPadding(AppContext.getDimensionPixelSize(R.dimen.dimen_8), 0, AppContext.getDimensionPixelSize(R.dimen.dimen_8), 0);
            holder.yourTurnView.setTextColor(MaterialColors.getColor(holder.yourTurnView, R.attr.colorOnSurfaceVariant));
            holder.yourTurnView.setText(R.string.Pending);
        }

        // With no assignees the cover is hidden. Otherwise the whole collected list goes to
        // CoverHelper.showTwoUsers, and the view is made visible again in case a recycled holder
        // had hidden it.
        if (roleAssignees.isEmpty()) {
            holder.coverView.setVisibility(View.GONE);
        } else {
            holder.coverView.setVisibility(View.VISIBLE);
            CoverHelper.showTwoUsers(holder.coverView, roleAssignees);
        }

        // Posting to spaceView runs the width check after the next layout pass. At that point
        // getMeasuredWidth reflects this row rather than zero or a previous row's size.
        holder.spaceView.post(() -> {
            updateTypeLabelVisibility(holder, row);
        });
    }

    private void onSignNowClick(SearchRow row, SignatureFile file, View v) {
        // The sign-now click event is logged as soon as the tap happens, before the load result is
        // known.
        startSignatureRequest(row, file);
        EventTrackManager.getInstance().addClickEvent("overview", "sign_now");
    }

    private void onTodoClick(SearchRow row, TaskEntity taskEntity, View v) {
        startTodoRequest(row, taskEntity);
    }

    private void onTransactionClick(SearchRow row, BinderTransaction transaction, View v) {
        startTransactionRequest(row, transaction);
    }

    // Hides the type label when there is no room for it, shows it again once the text fits.
    private void updateTypeLabelVisibility(ActionViewHolder holder, SearchRow row) {
        // spaceView's measured width is the room left on the row. minWidth, taken from the
        // dimen_20 resource, is the threshold both checks below compare against.
        int containerWidth = holder.spaceView.getMeasuredWidth();
        int minWidth = (int) context.getResources().getDimension(R.dimen.dimen_20);
        // The typeView tag records which entity this check last ran for. Repeated posts for the
        // same entity return early, while a holder rebound to a different entity runs the check
        // again.
        if (row.getItem().getEntity().getId().equals(holder.typeView.getTag())) {
            return;
        }
        // The tag is stored before the width test, so even a hide counts as the one check for this
        // entity.
        holder.typeView.setTag(row.getItem().getEntity().getId());
        // If the space is already narrower than minWidth, the label is hidden outright with no
        // text measurement.
        if (containerWidth < minWidth) {
            holder.typeView.setVisibility(View.GONE);
            return;
        }

        // A hidden label comes back only if the space minus the label's text width and the dimen_8
        // padding on both sides still exceeds minWidth. For example, a 100 px space, 40 px of text
        // and 8 px padding per side leave 100 − 56 = 44, so the label shows if minWidth is under
        // 44. A label that is already visible is left as is.
        if (holder.typeView.getVisibility() == View.GONE
                && containerWidth - (holder.typeView.getPaint().measureText(holder.typeView.getText().toString())
                + AppContext.getDimensionPixelSize(R.dimen.dimen_8) * 2) > minWidth) {
            holder.typeView.setVisibility(View.VISIBLE);
        }
    }

    private void bindFileViewHolder(FileViewHolder holder, SearchRow row) {
        // The cast assumes file rows only ever hold BinderFile entities, which is what mode 1 in
        // rebuildRows feeds here.
        BinderFile file = (BinderFile) (row.getItem().getEntity());
        holder.nameText.setText(file.getName());
        // Tagging views with the file id lets later checks, including the async thumbnail
        // callbacks, confirm the holder still shows this file before drawing into it.
        holder.typeIcon.setTag(file.getId());

        if (file.getId().equals(holder.typeIcon.getTag())) {
            Glide.with(AppContext.getContext())
                    .load(FileNameUtils.getThumbnailSource(file))
                    .transform(new RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.dimen_2)))
                    .into(holder.typeIcon);
        }

        holder.thumbnailView.setTag(file.getId());
        // A file with no first page goes straight to loadThumbnail with an empty path, which makes
        // it draw the icon for the file's extension.
        PageEntity page = file.getFirstPage();
        if (page != null) {
            // When the page has no thumbnail path yet, initThumbnailPath resolves it
            // asynchronously. On success the page's path is loaded only if the holder still
            // belongs to this file. On error a null path is passed so the fallback image appears.
            if (StringUtils.isEmpty(page.getThumbnailPath())) {
                file.getFirstPage().initThumbnailPath(new EntityBase.PropertyListener() {
                    @Override
                    public void onSuccess(String propertyName, String thumbnailPath) {
                        if (file.getId().equals(holder.thumbnailView.getTag())) {
                            OverviewHomeAdapter.this.loadThumbnail(holder.thumbnailView, page.getThumbnailPath(), file);
                        }
                    }

                    @Override
                    public void onProgress(String propertyName, long arg1, long arg2) {

                    }

                    @Override
                    public void onError(String propertyName, int errorCode, String errorMessage) {
                        // loadThumbnail repeats the tag check itself, so an error arriving after
                        // the holder was rebound draws nothing.
                        OverviewHomeAdapter.this.loadThumbnail(holder.thumbnailView, null, file);
                    }
                });
            } else if (file.getId().equals(holder.thumbnailView.getTag())) {
                // The path is already known, so the thumbnail loads at once.
                OverviewHomeAdapter.this.loadThumbnail(holder.thumbnailView, page.getThumbnailPath(), file);
            }
        } else {
            if (file.getId().equals(holder.thumbnailView.getTag())) {
                OverviewHomeAdapter.this.loadThumbnail(holder.thumbnailView, "", file);
            }
        }
        // The long click only records the selection. The actual file opening happens on a normal
        // click through onFileClick.
        holder.itemView.setOnLongClickListener(v -> {
            return onFileLongClick(row, holder, v);
        });
        holder.itemView.setOnClickListener(v -> {
            onFileClick(row, file, v);
        });
    }

    private boolean onFileLongClick(SearchRow row, FileViewHolder holder, View v) {
        // Stores the item for getSelectedItem and the holder's adapter position. Returning false
        // leaves the long click unconsumed, so the view's default long-click handling, such as a
        // context menu, still runs.
        selectedItem = row.getItem();
        setSelectedPosition(holder.getAdapterPosition());
        return false;
    }

    private void onFileClick(SearchRow row, BinderFile file, View v) {
        // Logs the click at tap time, independent of whether the file later loads.
        startFileRequest(row, file);
        EventTrackManager.getInstance().addClickEvent("overview", "file_item");
    }


    // Orders actions waiting on the current user before all others.
    private static int compareActionPriority(GlobalSearchInteractor.SearchItem a, GlobalSearchInteractor.SearchItem b) {
        // Each side scores 1 when it is the current user's turn under the same per-type rules as
        // the action row, and 0 otherwise, including for entity types not listed.
        int isAMyTurn = 0;
        int isBMyTurn = 0;
        if (a.getEntity() instanceof SignatureFile) {
            SignatureFile signatureFile = (SignatureFile) a.getEntity();
            if (signatureFile.getNextPendingSignee() != null && signatureFile.getNextPendingSignee().getActor() != null
                    && signatureFile.getNextPendingSignee().getActor().isMyself()) {
                isAMyTurn = 1;
            }
        } else if (a.getEntity() instanceof TaskEntity) {
            TaskEntity taskEntity = (TaskEntity) a.getEntity();
            if (taskEntity.getAssignee() != null && taskEntity.getAssignee().isMyself()) {
                isAMyTurn = 1;
            }
        } else if (a.getEntity() instanceof BinderTransaction) {
            BinderTransaction transaction = (BinderTransaction) a.getEntity();
            if (transaction.isMyTurn()) {
                isAMyTurn = 1;
            }
        }

        if (b.getEntity() instanceof SignatureFile) {
            SignatureFile signatureFile = (SignatureFile) b.getEntity();
            if (signatureFile.getNextPendingSignee() != null && signatureFile.getNextPendingSignee().getActor() != null
                    && signatureFile.getNextPendingSignee().getActor().isMyself()) {
                isBMyTurn = 1;
            }
        } else if (b.getEntity() instanceof TaskEntity) {
            TaskEntity taskEntity = (TaskEntity) b.getEntity();
            if (taskEntity.getAssignee() != null && taskEntity.getAssignee().isMyself()) {
                isBMyTurn = 1;
            }
        } else if (b.getEntity() instanceof BinderTransaction) {
            BinderTransaction transaction = (BinderTransaction) b.getEntity();
            if (transaction.isMyTurn()) {
                isBMyTurn = 1;
            }
        }
        // Returns -1 when only a is the user's turn, 1 when only b is, and 0 when both or neither
        // are, leaving ties to the stable sort. For example, a to-do assigned to me against an
        // approval waiting on someone else gives -1, so the to-do comes first.
        if (isAMyTurn != isBMyTurn) {
            return isAMyTurn != 0 ? -1 : 1;
        } else {
            return 0;
        }
    }

    public void setItems(List<GlobalSearchInteractor.SearchItem> items, int completedCount) {
        // The incoming list is copied into the adapter's own list, so later sorting and removal
        // leave the caller's list untouched. A null list is treated as empty.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        this.completedCount = completedCount;
        // Rows are rebuilt before the notify call, so getItemCount and every bind see the new rows
        // together.
        rebuildRows();
        notifyDataSetChanged();
    }

    private void rebuildRows() {
        rows.clear();
        // In files mode, no items gives a single empty-message row. Otherwise at most six file
        // rows are shown: ten files yield the first six and one file yields one row.
        if (mode == 1) {
            if (items.isEmpty()) {
                rows.add(new SearchRow(3, null, AppContext.getString(R.string.Get_a_full_listing_of_all_files_shared_across_your_channels_here)));
            } else {
                for (int i = 0; i < items.size(); i++) {
                    if (i == 6)
                        break;
                    rows.add(new SearchRow(11, items.get(i), ""));
                }
            }
        } else if (mode == 2) {
            // Actions mode always starts with the header row, so positions of action rows begin at
            // 1.
            rows.add(new SearchRow(1, null, AppContext.getString(R.string.Actions)));
            if (items.isEmpty()) {
                // With no pending items, completedCount chooses the content. Zero shows the empty
                // message. Otherwise a no-pending row is followed by a footer counting completed
                // actions, capped at "10+": 12 completed gives "10+", and 3 gives the plural
                // string for 3.
                if (completedCount == 0) {
                    rows.add(new SearchRow(3, null, AppContext.getString(R.string.View_and_track_the_progress_of_all_your_actions_from_here)));
                } else {
                    rows.add(new SearchRow(9, null, AppContext.getString(R.string.No_pending_actions)));
                    if (completedCount > 10) {
                        rows.add(new SearchRow(5, null, AppContext.getString(R.string.x_completed_actions, "10+")));
                    } else {
                        rows.add(new SearchRow(5, null, AppContext.getQuantityString(R.plurals.x_completed_actions, completedCount, completedCount)));
                    }
                }
            } else {
                // allCount is the number of actions beyond the four shown, so 7 items give 3 and
                // exactly 4 items give 0, taking the else branch.
                int allCount = items.size() - 4;
                if (allCount > 0) {
                    // This local list shadows the field. Because the field holds at least five
                    // items here, selectPriorityActions always returns four, so indices 0 to 3
                    // below exist.
                    List<GlobalSearchInteractor.SearchItem> items = selectPriorityActions();

                    // All four action rows get true as the fourth argument, because a footer row
                    // always follows them in this branch.
                    for (int i = 0; i < 4; i++ ) {
                        rows.add(new SearchRow(10, items.get(i), "", true));
                    }
                    // More than 10 extras shows a "10+" pending footer: 15 items leave 11 extras.
                    // Otherwise the footer names the count, so 7 items give a footer saying 3
                    // more.
                    if (allCount > 10) {
                        rows.add(new SearchRow(5, null, AppContext.getString(R.string.x_pending_actions, "10+")));
                    } else {
                        Collections.sort(this.items, sortComparator);
                        rows.add(new SearchRow(5, null, AppContext.getQuantityString(R.plurals.x_more_pending_actions, allCount, allCount)));
                    }
                } else {
                    // With four or fewer items, all are shown in priority order. Only the last row
                    // gets false as the fourth argument, and no footer is added.
                    Collections.sort(this.items, sortComparator);
                    for (int i = 0; i < items.size(); i++) {
                        rows.add(new SearchRow(10, items.get(i), "", i != items.size() - 1));
                    }
                }
            }
        }
    }

    // Takes up to four actions, those waiting on the current user first; picked ones leave the item list.
    private List<GlobalSearchInteractor.SearchItem> selectPriorityActions() {
        // The first pass walks the whole list and moves each my-turn item from items into the
        // result. It returns as soon as four are collected.
        List<GlobalSearchInteractor.SearchItem> priorityActions = new ArrayList<>();
        Iterator<GlobalSearchInteractor.SearchItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            GlobalSearchInteractor.SearchItem item = iterator.next();
            boolean isMyTurn = false;
            if (item.getEntity() instanceof SignatureFile) {
                SignatureFile signatureFile = (SignatureFile) item.getEntity();
                if (signatureFile.getNextPendingSignee() != null && signatureFile.getNextPendingSignee().getActor() != null
                        && signatureFile.getNextPendingSignee().getActor().isMyself()) {
                    isMyTurn = true;
                }
            } else if (item.getEntity() instanceof TaskEntity) {
                TaskEntity taskEntity = (TaskEntity) item.getEntity();
                if (taskEntity.getAssignee() != null && taskEntity.getAssignee().isMyself()) {
                    isMyTurn = true;
                }
            } else if (item.getEntity() instanceof BinderTransaction) {
                BinderTransaction transaction = (BinderTransaction) item.getEntity();
                if (transaction.isMyTurn()) {
                    isMyTurn = true;
                }
            }
            // The iterator's own remove is used so the list can shrink during the walk without a
            // concurrent-modification error.
            if (isMyTurn) {
                priorityActions.add(item);
                iterator.remove();
                if (priorityActions.size() == 4) {
                    return priorityActions;
                }
            }
        }
        // The second pass tops up from the items left, in their current order, and does not remove
        // them. For example, with six items and one my-turn item at index 3, the result is that
        // item followed by the first three of the five remaining.
        if (priorityActions.size() < 4) {
            Iterator<GlobalSearchInteractor.SearchItem> other = items.iterator();
            while (other.hasNext()) {
                priorityActions.add(other.next());
                if (priorityActions.size() == 4) {
                    return priorityActions;
                }
            }
        }
        return priorityActions;
    }
    private void openSignatureFile(SearchRow row, SignatureFile signatureFile) {
        // The board id comes from the search item and is set on the entity before navigating. The
        // fixed value 6 and the item's feed sequence are passed along with it.
        signatureFile.setBoardId(row.getItem().getBoardId());
        BinderNavigator.navigateToBinderFileAtTag(context, row.getItem().getBoardId(), signatureFile, 6, row.getItem().getFeedSequence());
    }

    private void openTodoDetails(TaskEntity todo, SearchRow row) {
        Bundle arguments = new Bundle();
        BinderTodoVO todoVo = new BinderTodoVO();
        todoVo.copyFrom(todo);
        arguments.putParcelable("BinderTodoVO", Parcels.wrap(todoVo));
        arguments.putBoolean("extra_need_clear_focus_for_edittext", true);
        arguments.putInt("arg_start_from_tag", 4);
        arguments.putLong("feed_sequence", row.getItem().getFeedSequence());
        ActivityStarter.startFragmentActivity(context, BinderNavigator.getActivityClass(8), TodoDetailsFragment.class.getName(), arguments, "TodoDetailsFragment");
    }

    private void openTransactionDetails(SearchRow row, BinderTransaction transaction) {
        // A new repository is created for each open. Binder info is requested first, then the tag
        // lookup's FeedItem drives navigation with start tag 5. A null FeedItem does nothing, and
        // an error only cleans the repository up.
        BinderApi2 binderRepository = new BinderRepository();
        binderRepository.addEventListener(null);
        binderRepository.fetchBinderInfo(transaction.getObjectId(), null);
        binderRepository.fetchTagInfo(transaction, new Callback<FeedItem>() {
            @Override
            public void onCompleted(FeedItem parseModel) {
                if (parseModel != null) {
                    Bundle extras = new Bundle();
                    extras.putInt("arg_start_from_tag", 5);
                    extras.putLong("feed_sequence", row.getItem().getFeedSequence());
                    BinderNavigator.navigateToFlowDefault(context, parseModel, extras);
                }
            }

            @Override
            public void onError(int code, String message) {
                binderRepository.cleanup();
            }
        });
    }

    private void openFileDetails(SearchRow row, BinderFile file) {
        // Builds a Binder2 from the item's board id and sets that id on the file before opening
        // the page view at the item's feed sequence.
        Binder2 binder = new Binder2(row.getItem().getBoardId());
        file.setBoardId(row.getItem().getBoardId());
        BinderNavigator.navigateToPageViewAtTime(context, binder, file, false, row.getItem().getFeedSequence());
    }

    private void startSignatureRequest(SearchRow row, SignatureFile signatureFile) {
        // The HUD's cancel action calls cancelRequest, so dismissing the spinner drops the load.
        // The previous loader is cancelled before the new one replaces it.
        ProgressHudManager.showProgress(context, true, di -> onSignatureDialogCancel(di));
        cancelRequest();
        // Loads the signature by board id, the "signature" kind and the entity's sequence. The
        // callback below decides what follows.
        currentRequest = new BinderLoader(row.getItem().getBoardId(), "signature", signatureFile.getSequence(), new app.callback.Callback<EntityBase>() {
            @Override
            public void onCompleted(EntityBase binderEntity) {
                // Both outcomes clear currentRequest and dismiss the HUD before showing anything,
                // so a retry starts from a clean state. A null entity means the content is gone,
                // and the not-found dialog appears.
                cancelRequest();
                ProgressHudManager.dismiss();
                if (binderEntity != null) {
                    openSignatureFile(row, signatureFile);
                } else {
                    showNotFoundDialog();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                cancelRequest();
                ProgressHudManager.dismiss();
                // Codes other than 3000 get the generic retry dialog. For 3000, a live connection
                // also gets the generic dialog, while no connection gets the no-internet dialog.
                // Every Retry re-runs startSignatureRequest from the top, with a new HUD and a new
                // loader.
                if (errorCode != 3000) {
                    showErrorRetryDialog((di, which) -> retryOnError(row, signatureFile, di, which));
                } else if (UiUtils.isNetworkConnected(AppContext.getContext())) {
                    showErrorRetryDialog((di, which) -> retryOnNetworkRestored(row, signatureFile, di, which));
                } else {
                    showNetworkErrorDialog((di, which) -> retryOnRetryTap(row, signatureFile, di, which));
                }
            }

            private void retryOnError(SearchRow row, SignatureFile signatureFile, DialogInterface di, int which) {
                startSignatureRequest(row, signatureFile);
            }

            private void retryOnNetworkRestored(SearchRow row, SignatureFile signatureFile, DialogInterface di, int which) {
                startSignatureRequest(row, signatureFile);
            }

            private void retryOnRetryTap(SearchRow row, SignatureFile signatureFile, DialogInterface di, int which) {
                startSignatureRequest(row, signatureFile);
            }
        });
        // load runs only after currentRequest is assigned, so a cancel from the HUD reaches this
        // loader.
        currentRequest.load();

    }

    private void startFileRequest(SearchRow row, BinderFile file) {
        ProgressHudManager.showProgress(context, true, di -> onFileDialogCancel(di));
        cancelRequest();
        // Same flow as the signature request but with the "file" kind. Success opens the page view
        // through openFileDetails.
        currentRequest = new BinderLoader(row.getItem().getBoardId(), "file", file.getSequence(), new app.callback.Callback<EntityBase>() {
            @Override
            public void onCompleted(EntityBase binderEntity) {
                cancelRequest();
                ProgressHudManager.dismiss();
                if (binderEntity != null) {
                    openFileDetails(row, file);
                } else {
                    showNotFoundDialog();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                cancelRequest();
                ProgressHudManager.dismiss();
                if (errorCode != 3000) {
                    showErrorRetryDialog((di, which) -> retryOnError(row, file, di, which));
                } else if (UiUtils.isNetworkConnected(AppContext.getContext())) {
                    showErrorRetryDialog((di, which) -> retryOnNetworkRestored(row, file, di, which));
                } else {
                    showNetworkErrorDialog((di, which) -> retryOnRetryTap(row, file, di, which));
                }
            }

            private void retryOnError(SearchRow row, BinderFile file, DialogInterface di, int which) {
                startFileRequest(row, file);
            }

            private void retryOnNetworkRestored(SearchRow row, BinderFile file, DialogInterface di, int which) {
                startFileRequest(row, file);
            }

            private void retryOnRetryTap(SearchRow row, BinderFile file, DialogInterface di, int which) {
                startFileRequest(row, file);
            }
        });
        currentRequest.load();
    }

    private void startTodoRequest(SearchRow row, TaskEntity todo) {
        ProgressHudManager.showProgress(context, true, di -> onTodoDialogCancel(di));
        cancelRequest();
        currentRequest = new BinderLoader(row.getItem().getBoardId(), "todo", todo.getSequence(), new app.callback.Callback<EntityBase>() {
            @Override
            public void onCompleted(EntityBase binderEntity) {
                cancelRequest();
                ProgressHudManager.dismiss();
                if (binderEntity != null) {
                    openTodoDetails(todo, row);
                } else {
                    showNotFoundDialog();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                cancelRequest();
                ProgressHudManager.dismiss();
                if (errorCode != 3000) {
                    showErrorRetryDialog((di, which) -> retryOnError(row, todo, di, which));
                } else if (UiUtils.isNetworkConnected(AppContext.getContext())) {
                    showErrorRetryDialog((di, which) -> retryOnNetworkRestored(row, todo, di, which));
                } else {
                    showNetworkErrorDialog((di, which) -> retryOnRetryTap(row, todo, di, which));
                }
            }

            private void retryOnError(SearchRow row, TaskEntity todo, DialogInterface di, int which) {
                startTodoRequest(row, todo);
            }

            private void retryOnNetworkRestored(SearchRow row, TaskEntity todo, DialogInterface di, int which) {
                startTodoRequest(row, todo);
            }

            private void retryOnRetryTap(SearchRow row, TaskEntity todo, DialogInterface di, int which) {
                startTodoRequest(row, todo);
            }
        });
        currentRequest.load();
    }

    private void startTransactionRequest(SearchRow row, BinderTransaction transaction) {
        // Transactions check connectivity before doing anything else. Offline, only the
        // no-internet dialog appears, with no HUD and no loader, and Retry calls this method again
        // to re-check.
        if (!UiUtils.isNetworkConnected(context)) {
            showNetworkErrorDialog((di, which) -> retryTransaction(row, transaction, di, which));
            return;
        }
        ProgressHudManager.showProgress(context, true, di -> onTransactionDialogCancel(di));
        cancelRequest();
        currentRequest = new BinderLoader(row.getItem().getBoardId(), "transaction", transaction.getSequence(), new app.callback.Callback<EntityBase>() {
            @Override
            public void onCompleted(EntityBase binderEntity) {
                cancelRequest();
                ProgressHudManager.dismiss();
                if (binderEntity != null) {
                    // Unlike the other paths, the loaded entity is passed on instead of the tapped
                    // one, cast to BinderTransaction.
                    openTransactionDetails(row, (BinderTransaction) binderEntity);
                } else {
                    showNotFoundDialog();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                cancelRequest();
                ProgressHudManager.dismiss();
                if (errorCode != 3000) {
                    showErrorRetryDialog((di, which) -> retryOnError(row, transaction, di, which));
                } else if (UiUtils.isNetworkConnected(AppContext.getContext())) {
                    showErrorRetryDialog((di, which) -> retryOnNetworkRestored(row, transaction, di, which));
                } else {
                    showNetworkErrorDialog((di, which) -> retryOnRetryTap(row, transaction, di, which));
                }
            }

            private void retryOnError(SearchRow row, BinderTransaction transaction, DialogInterface di, int which) {
                startTransactionRequest(row, transaction);
            }

            private void retryOnNetworkRestored(SearchRow row, BinderTransaction transaction, DialogInterface di, int which) {
                startTransactionRequest(row, transaction);
            }

            private void retryOnRetryTap(SearchRow row, BinderTransaction transaction, DialogInterface di, int which) {
                startTransactionRequest(row, transaction);
            }
        });
        currentRequest.load();
    }

    private void retryTransaction(SearchRow row, BinderTransaction transaction, DialogInterface di, int which) {
        startTransactionRequest(row, transaction);
    }

    /**
     * Each of the four HUD cancel handlers does the same thing: it drops the current loader so its
     * result is never acted on.
     */
    private void onSignatureDialogCancel(DialogInterface di) {
        cancelRequest();
    }

    private void onTransactionDialogCancel(DialogInterface di) {
        cancelRequest();
    }

    private void onTodoDialogCancel(DialogInterface di) {
        cancelRequest();
    }

    private void onFileDialogCancel(DialogInterface di) {
        cancelRequest();
    }

    private void cancelRequest() {
        // cleanup5 is called on the loader before the field is cleared. With nothing loading, the
        // call does nothing, which lets callbacks invoke it unconditionally.
        if (currentRequest != null) {
            currentRequest.cleanup5();
            currentRequest = null;
        }
    }

    /**
     * Set by the last long press on a file row, and null until one happens.
     */
    public GlobalSearchInteractor.SearchItem getSelectedItem() {
        return selectedItem;
    }

    private void loadThumbnail(AppCompatImageView thumbnailView, String thumbnailPath, BinderFile file) {
        // Skips the load entirely if the holder has since been rebound to a different file.
        if (file.getId().equals(thumbnailView.getTag())) {
            RequestOptions options = new RequestOptions();
            options.transform(new CenterCrop(), new RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.dimen_2)));
            PageEntity firstPageEntity = file.getFirstPage();
            // With no first page, or a first page whose type is not 0, an empty path falls back to
            // the icon for the file's extension and force-dark is turned off. A type-0 first page
            // falls back to a drawable built from that page and allows force-dark.
            // setForceDarkAllowed exists only from API 29, which the version checks guard.
            if (firstPageEntity != null && firstPageEntity.getPageType() != 0 || firstPageEntity == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    thumbnailView.setForceDarkAllowed(false);
                }

                Glide.with(AppContext.getContext()).load(StringUtils.isEmpty(thumbnailPath) ? EntityFileUtil.getFileIcon(FileNameUtils.getFileExtension(file)) : thumbnailPath).
                        apply(options).into(thumbnailView);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    thumbnailView.setForceDarkAllowed(true);
                }

                Glide.with(AppContext.getContext()).load(StringUtils.isEmpty(thumbnailPath) ? PageHelper.createPageDrawable(file.getFirstPage()) : thumbnailPath).
                        apply(options).into(thumbnailView);
            }
        }
    }

    /**
     * Dismiss closes the dialog without action, and Retry runs the supplied listener.
     */
    private void showNetworkErrorDialog(@NonNull DialogInterface.OnClickListener listener) {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(context);
        builder.setTitle(R.string.No_Internet_Connection).setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                .setNegativeButton(R.string.Dismiss, null).setPositiveButton(R.string.Retry, listener);
        builder.show();
    }

    private void showNotFoundDialog() {
        // Without a context no builder can be made, so the dialog is skipped.
        if (context == null) {
            return;
        }
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(context);
        builder.setTitle(R.string.No_longer_exists).setMessage(R.string.This_content_may_have_been_deleted_or_otherwise_removed)
                .setPositiveButton(R.string.Dismiss, null);
        builder.show();
    }

    private void showErrorRetryDialog(@NonNull DialogInterface.OnClickListener listener) {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(context);
        // Generic failure dialog. Dismiss closes it and Retry runs the supplied listener, which
        // restarts the request.
        builder.setTitle(R.string.Something_went_wrong).setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setNegativeButton(R.string.Dismiss, null).setPositiveButton(R.string.Retry, listener);
        builder.show();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Holds the section title and the View all button, which bindHeaderViewHolder wires up.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView titleText;

        private Button viewAllButton;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_overview_home_header_title);
            viewAllButton = itemView.findViewById(R.id.tv_overview_home_header_view_all);
        }
    }

    /**
     * Holds the footer text, which onBindViewHolder fills from the row label parsed as HTML.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView messageText;

        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tv_overview_home_more_message);
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView emptyText;
        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
            emptyText = itemView.findViewById(R.id.tv_overview_home_empty);
        }
    }

    class NoUncompletedViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView titleText;

        public NoUncompletedViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_overview_home_no_uncompleted_title);
        }
    }

    /**
     * Holds the file thumbnail, the small type icon and the name. itemView is made long-clickable
     * so onFileLongClick can record the selection.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView thumbnailView;

        private AppCompatImageView typeIcon;

        private AppCompatTextView nameText;
        public FileViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.iv_overview_home_file_thumbnail);
            typeIcon = itemView.findViewById(R.id.iv_overview_home_file_type);
            nameText = itemView.findViewById(R.id.iv_overview_home_file_name);
            itemView.setLongClickable(true);
        }
    }

    /**
     * spaceView is the measured gap that decides whether typeView fits on the row.
     * workFlowIndicator shows only for standard binders, and coverView shows the collected
     * assignees.
     */
    class ActionViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private AppCompatTextView titleView;
        private AppCompatTextView subtitleView;
        private AppCompatTextView typeView;
        private AppCompatTextView yourTurnView;
        private AppCompatTextView dueView;
        private AppCompatTextView dueTimeView;
        private MXCoverView coverView;
        private AppCompatTextView spaceView;
        private WorkFlowIndicator workFlowIndicator;
        public ActionViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_type);
            titleView = itemView.findViewById(R.id.tv_title);
            subtitleView = itemView.findViewById(R.id.tv_subtitle);
            typeView = itemView.findViewById(R.id.tv_type);
            yourTurnView = itemView.findViewById(R.id.tv_your_turn);
            dueView = itemView.findViewById(R.id.tv_due);
            dueTimeView = itemView.findViewById(R.id.due_time);
            coverView = itemView.findViewById(R.id.action_items_cover);
            spaceView = itemView.findViewById(R.id.space);
            workFlowIndicator = itemView.findViewById(R.id.tv_work_flow_indicator);
        }
    }
}
