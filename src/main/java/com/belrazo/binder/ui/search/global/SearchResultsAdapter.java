/*
 * Feeds a RecyclerView of global search results where position 0 is always a filter header and
 * every later position shows items[position - 1]. getItemViewType maps each item's type string to
 * a layout number, onCreateViewHolder inflates that layout, and onBindViewHolder sends the item to
 * a per-type bind method that fills only the views that layout contains and highlights the current
 * query with one shared SearchHighlighter. Tapping a result first fetches its binder
 * asynchronously, then hands off to listeners held by the search controller, or shows a "no longer
 * exists" dialog when the fetch fails or returns nothing. File titles are shortened to a width
 * measured from the first laid-out title view, and thumbnails load through Glide with a
 * rounded-corner transformation.
 */
package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.SearchHighlighter;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;

import app.callback.Callback;
import app.binder.model.BoardUser;
import app.board.helpers.FileNameUtils;
import app.util.BinderUtil2;
import app.util.DateUtil;
import app.util.EntityFileUtil;
import app.util.ExclusiveTask;
import app.util.PageHelper;
import app.util.TaskQueue;
import app.util.UserNameUtil;

import logging.Logger2;
import util.StringUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Util;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import core.AppContext;

/**
 * Every bind method reads the query field at bind time, so setQuery must run before the list is
 * set or appended for the highlights to match the rows.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private static final String TAG = "d";
    private List<GlobalSearchInteractor.SearchItem> items = new ArrayList<>();
    private Context context;
    /**
     * Count shown in the header; only setResults assigns it, so it is the size of the last list
     * passed there.
     */
    private int resultCount = 0;
    /**
     * Looked up once in the constructor from ActionListenerManager and may be null, so each click
     * path checks it and the specific listener before forwarding.
     */
    private GlobalSearchControllerImpl controller;
    private SearchHighlighter highlighter;
    private TransactionListener transactionListener;
    private String query;

    /**
     * Read only by bindFilterHeader; together with filterCount it decides between the tinted
     * active header and the plain one.
     */
    private boolean filterActive;
    private int filterCount;
    /**
     * Shared by all file rows and never reset to 0 once set, so every later file title is
     * shortened against that first measured width.
     */
    private int textWidth; // Measured width of the file title view, 0 until it has been laid out

    public void setFilterState(boolean active, int activeCount) {
        filterActive = active;
        filterCount = activeCount;
        // Only the header row at position 0 reads the filter fields, so rebinding that single row
        // refreshes the filter display without touching the results.
        notifyItemRangeChanged(0, 1); // Notify only the first item
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so later appendResults calls add
     * to that same list.
     */
    public void setResults(List<GlobalSearchInteractor.SearchItem> items) {
        this.items = items;
        resultCount = items.size();
        // A full refresh is needed because the header's result count changes along with every
        // result row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        // Positions are offset by one because the header takes position 0, so position 1 reads
        // items[0].
        GlobalSearchInteractor.SearchItem item = items.get(position - 1);
        String type = item.getType();
        if ("comment".equals(type)
                || "page_comment".equals(type)
                || "todo_comment".equals(type)
                || "reply_comment".equals(type)) {
            return 1;
        } else if ("file".equals(type)
                || "signature".equals(type)
                || "folder".equals(type)) {
            return 2;
        } else if ("todo".equals(type)) {
            return 3;
        } else if ("session".equals(type)) {
            return 4;
        } else if ("transaction".equals(type)) {
            return 5;
        } else {
            // Unrecognized types fall back to the message layout rather than failing.
            return 1;
        }
    }

    /**
     * Binding dispatches again on the type string, not on the view type, because one view type (2)
     * covers several item types that need different binders.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FilterViewHolder) {
            bindFilterHeader((FilterViewHolder) holder);
        } else if (holder instanceof ResultViewHolder) {
            // Same one-row offset as getItemViewType; the header holder never reaches this line.
            GlobalSearchInteractor.SearchItem item = items.get(position - 1);
            String type = item.getType();

            if ("comment".equals(type)
                    || "page_comment".equals(type)
                    || "todo_comment".equals(type)
                    || "reply_comment".equals(type)) {
                bindCommentResult((ResultViewHolder) holder, item);
            } else if ("file".equals(type)
                    || "signature".equals(type)) {
                bindFileResult((ResultViewHolder) holder, item);
            } else if ("todo".equals(type)) {
                bindTodoResult((ResultViewHolder) holder, item);
            } else if ("session".equals(type)) {
                bindSessionResult((ResultViewHolder) holder, item);
            } else if ("transaction".equals(type)) {
                bindTransactionResult((ResultViewHolder) holder, item);
            }
            // The listener is replaced on every bind and captures this row's item and type, so a
            // recycled view always opens what it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("session".equals(type)) {
                        // Sessions are fetched by the meet session key together with the board id,
                        // unlike every other type, which is fetched by board id alone.
                        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(((UserBinder) item.getEntity()).getMeetSessionKey(), item.getBoardId(), new Callback<UserBinder>() {
                            @Override
                            public void onCompleted(UserBinder userBinder) {
                                // The current user must appear in the fetched binder's member
                                // list; a binder found without the user is treated the same as a
                                // missing one.
                                boolean userIsMember = false;
                                if (null != userBinder) {
                                    for (BoardUser boardUser : userBinder.getMembers()) {
                                        if (boardUser.isMyself()) {
                                            userIsMember = true;
                                            break;
                                        }
                                    }
                                }
                                if (userBinder == null || !userIsMember) {
                                    showNoLongerExists();
                                } else {
                                    // Opening is silently skipped when the controller or its meet
                                    // listener is absent.
                                    if (null != controller && null != controller.getOpenMeetActionListener()) {
                                        controller.getOpenMeetActionListener().onAction(null, userBinder);
                                    }
                                }
                            }

                            @Override
                            public void onError(int i, String s) {
                                // Failures show the same dialog as a missing binder, and the error
                                // code and message are logged for diagnosis.
                                showNoLongerExists();
                                Logger2.log(TAG, "queryMeet errorCode==" + i + " ,message==" + s);
                            }
                        });
                    } else {
                        // The fetched binder is only used to confirm the board still exists; the
                        // listeners below get their binder from UserBinderUtils.getUserBinder with
                        // the item's board id.
                        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(item.getBoardId(), new Callback<UserBinder>() {
                            @Override
                            public void onCompleted(final UserBinder binder) {
                                if (binder == null) {
                                    showNoLongerExists();
                                    return;
                                }
                                if ("comment".equals(type)
                                        || "page_comment".equals(type)
                                        || "todo_comment".equals(type)
                                        || "reply_comment".equals(type)) {
                                    if (null != controller && null != controller.getOpenFeedActionListener()) {
                                        // Comment-like results open the conversation feed at the
                                        // item's feed sequence, converted to a string.
                                        UserBinder userBinder = UserBinderUtils.getUserBinder(item.getBoardId());
                                        controller.getOpenFeedActionListener().onAction(null,
                                                new FeedData(new ChatImpl(userBinder), String.valueOf(item.getFeedSequence())));
                                    }
                                } else if ("file".equals(type)
                                        || "signature".equals(type)) {
                                    if (null != controller && null != controller.getOpenFeedActionListener()) {
                                        UserBinder userBinder = UserBinderUtils.getUserBinder(item.getBoardId());
                                        // Only a "file" item in a binder that is not board type
                                        // 100 opens at its own feed sequence; signatures, and any
                                        // file in a board type 100 binder, pass "0". Example: a
                                        // file with feed sequence 42 in a normal binder gives
                                        // "42", a signature gives "0".
                                        boolean isFile = !userBinder.isBoardType100() && "file".equals(type);
                                        controller.getOpenFeedActionListener().onAction(null,
                                                new FeedData(new ChatImpl(userBinder), isFile ? String.valueOf(item.getFeedSequence()) : "0"));
                                    }
                                    Binder2 temp = new Binder2();
                                    temp.setObjectId(item.getBoardId());
                                    EntityBase base = item.getEntity();
                                    // A signature entity gets the board id as its object id before
                                    // being handed to the file listener, so the listener can
                                    // locate its board.
                                    if ("signature".equals(type)) {
                                        base.setObjectId(item.getBoardId());
                                    }
                                    if (null != controller && null != controller.getOpenBinderFileListener()) {
                                        // The same entity is passed on after the feed action, so
                                        // the file listener runs second for both files and
                                        // signatures.
                                        controller.getOpenBinderFileListener().onAction(null, (BinderFile) base);
                                    }
                                } else if ("todo".equals(type)) {
                                    if (null != controller && null != controller.getOpenFeedActionListener()) {
                                        UserBinder userBinder = UserBinderUtils.getUserBinder(item.getBoardId());
                                        controller.getOpenFeedActionListener().onAction(null,
                                                new FeedData(new ChatImpl(userBinder), userBinder.isBoardType100() ? "0" : String.valueOf(item.getFeedSequence())));
                                    }
                                    if (null != controller && null != controller.getOpenTodoActionListener()) {
                                        controller.getOpenTodoActionListener().onAction(null, new TodoImpl((TaskEntity) item.getEntity()));
                                    }
                                } else if ("transaction".equals(type)) {
                                    final UserBinder userBinder = UserBinderUtils.getUserBinder(item.getBoardId());
                                    if (null != controller && null != controller.getOpenFeedActionListener()) {
                                        controller.getOpenFeedActionListener().onAction(null,
                                                new FeedData(new ChatImpl(userBinder), userBinder.isBoardType100() ? "" : String.valueOf(item.getFeedSequence())));
                                    }
                                    // Opening the transaction is queued instead of done directly;
                                    // shouldRun below accepts only an OpenChat.ChatActivity as the
                                    // activity the task runs on.
                                    TaskQueue.getInstance().enqueue(new ExclusiveTask() {
                                        @Override
                                        public void run(Activity activity) {
                                            // The transaction listener is read when the task runs,
                                            // not when it is queued, so a listener set later is
                                            // still used.
                                            if (null != transactionListener) {
                                                BinderTransaction transaction = (BinderTransaction) item.getEntity();
                                                // The transaction's object id is overwritten with
                                                // the binder's board id before it is handed on.
                                                transaction.setObjectId(userBinder.getBoardId());
                                                transactionListener.openTransaction(transaction);
                                            }
                                        }

                                        @Override
                                        public boolean shouldRun(Activity activity) {
                                            return activity instanceof OpenChat.ChatActivity;
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(int i, String s) {
                                showNoLongerExists();
                                Logger2.log(TAG, "errorCode==" + i + " ,message==" + s);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Header rendering for both filter states: each branch sets text colour, end icon, count badge
     * and background so a rebind fully overwrites the other state.
     */
    private void bindFilterHeader(FilterViewHolder holder) {
        if (filterActive) {
            int color = MaterialColors.getColor(holder.filterView, R.attr.colorPrimary);
            holder.filterView.setTextColor(color);
            holder.filterCountView.setTextColor(MaterialColors.getColor(holder.filterView, R.attr.colorPrimary));
            // Show filter count when filters are active
            holder.filterCountView.setVisibility(View.VISIBLE);
            // The count is shown as a plain decimal string, e.g. 3 becomes "3".
            holder.filterCountView.setText(filterCount + "");
            // Tint the filter background and icon with the primary color when active
            Drawable[] drawables = holder.filterView.getCompoundDrawables();
            // A fresh background drawable is loaded on each active bind. LightingColorFilter with
            // BLACK as the multiplier zeroes the drawable's own colour channels and then adds the
            // primary colour, so the shape is painted in solid primary while keeping its alpha.
            Drawable filterBackground = AppContext.getDrawable(R.drawable.search_filter_active_bg);
            filterBackground.setColorFilter(new LightingColorFilter(Color.BLACK, MaterialColors.getColor(holder.filterView, R.attr.colorPrimary)));
            holder.filterLayout.setBackground(filterBackground);
            // Index 2 of getCompoundDrawables is the right-hand drawable; when it is absent the
            // icon is left as it was and only text and background change.
            if (drawables != null && drawables[2] != null) {
                Drawable filterIcon = drawables[2];
                // setCompoundDrawables draws with the drawable's own bounds, so the size must be
                // set explicitly or the icon would not be drawn at the intended 12-dimen size.
                int size = AppContext.getDimensionPixelSize(R.dimen.dimen_12);
                filterIcon.setBounds(0, 0, size, size);
                filterIcon.setColorFilter(new LightingColorFilter(Color.BLACK, MaterialColors.getColor(holder.filterLayout, R.attr.colorPrimary)));
                holder.filterView.setCompoundDrawables(null, null, filterIcon, null);
            }
        } else {
            // Revert to normal state when filters are inactive
            int catColor = MaterialColors.getColor(holder.filterView, R.attr.colorOnSurfaceVariant);
            LightingColorFilter colorFilter = new LightingColorFilter(Color.BLACK, catColor);
            holder.filterView.setTextColor(MaterialColors.getColor(holder.filterView, R.attr.colorOnSurfaceVariant));
            // Reset filter icon color
            Drawable filterIcon = AppContext.getDrawable(R.drawable.ic_filter);
            filterIcon.setColorFilter(colorFilter);
            // Apply same sizing as selected state
            int size = AppContext.getDimensionPixelSize(R.dimen.dimen_12);
            filterIcon.setBounds(0, 0, size, size);
            holder.filterView.setCompoundDrawables(null, null, filterIcon, null);
            // Hide filter count when no filters are active
            holder.filterCountView.setVisibility(View.GONE);
            // Removing the background undoes the tinted active background set in the other branch.
            holder.filterLayout.setBackground(null);
        }
        // Set click listener
        holder.filterView.setOnClickListener(filterClickListener);
        // Set result count
        if (null != holder.resultCountView) {
            // One result uses the singular string; every other count uses the plural string, with
            // counts above 20 shown as "20+". Examples: 1 gives the singular with "1", 0 gives
            // "0", 37 gives "20+".
            if (resultCount == 1) {
                holder.resultCountView.setText(String.format(AppContext.getString(R.string.x_Result), resultCount + ""));
            } else {
                holder.resultCountView.setText(String.format(AppContext.getString(R.string.x_Results), resultCount > 20 ? "20+" : resultCount + ""));
            }
        }
    }

    /**
     * Set by the host through setFilterClickListener; while it is null, binding the header leaves
     * the filter view without a click listener.
     */
    private View.OnClickListener filterClickListener;

    public void setFilterClickListener(View.OnClickListener listener) {
        this.filterClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty result list still shows the filter bar with a
        // zero count.
        return items.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 gets the filter header; types 1 to 5 each inflate their own result layout, and
        // any other number falls back to the message layout, matching the fallback in
        // getItemViewType.
        if (viewType == 0) {
            View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_filter, parent, false);
            return new FilterViewHolder(header);
        }
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_result_messages_item, parent, false);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_result_files_item, parent, false);
        } else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_result_todos_item, parent, false);
        } else if (viewType == 4) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_result_meet_item, parent, false);
        } else if (viewType == 5) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_result_transactions_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_result_messages_item, parent, false);
        }
        return new ResultViewHolder(view);
    }

    /**
     * One holder class serves all five result layouts; a field stays null when its layout has no
     * view with that id, which is why every bind method null-checks each view before using it.
     */
    class ResultViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        MXCoverView avatarView;
        TextView userNameView;
        TextView timeView;
        TextView contentView;
        ImageView fileIconView;
        TextView titleView;
        View dateLayoutView;
        TextView monthView;
        TextView dayView;
        ImageView transactionIconView;
        WorkFlowIndicator workFlowView;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_result_binder_name);
            avatarView = itemView.findViewById(R.id.user_avatar);
            userNameView = itemView.findViewById(R.id.tv_user_name);
            timeView = itemView.findViewById(R.id.tv_time);
            contentView = itemView.findViewById(R.id.tv_content);
            fileIconView = itemView.findViewById(R.id.iv_file);
            titleView = itemView.findViewById(R.id.tv_title);
            dateLayoutView = itemView.findViewById(R.id.layout_date);
            // The date badge background is tinted solid primary once when the holder is created,
            // since that colour does not depend on the bound item.
            if (null != dateLayoutView) {
                int color = MaterialColors.getColor(dateLayoutView, R.attr.colorPrimary);
                dateLayoutView.getBackground().setColorFilter(new LightingColorFilter(Color.BLACK, color));
            }
            monthView = itemView.findViewById(R.id.tv_month);
            dayView = itemView.findViewById(R.id.tv_date);
            transactionIconView = itemView.findViewById(R.id.iv_trans);
            workFlowView = itemView.findViewById(R.id.iv_work_flow_icon);
        }
    }

    /**
     * Holds the header's filter label, its container, the active-filter badge and the result count
     * view; resultCountView is null-checked before use.
     */
    class FilterViewHolder extends RecyclerView.ViewHolder {
        TextView filterView;
        ConstraintLayout filterLayout;
        TextView filterCountView;
        TextView resultCountView;

        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);
            filterView = itemView.findViewById(R.id.tv_filter);
            filterLayout = itemView.findViewById(R.id.filter_layout);
            filterCountView = itemView.findViewById(R.id.tv_filter_count);
            resultCountView = itemView.findViewById(R.id.tv_result_count);
        }
    }

    /**
     * A team-type actor in a standard-type inner board is shown by the owner's group name; any
     * other actor is shown by the conversation display name. getInnerBoard must be non-null, as it
     * is dereferenced without a check.
     */
    private String formatSubtitle(@NonNull UserBase actor, @NonNull GlobalSearchInteractor.SearchItem item) {
        Binder2 innerBoard = item.getInnerBoard();
        if (actor.isTeamType() && innerBoard.isStandardType()) {
            return UserNameUtil.getGroupName(innerBoard.getOwner());
        } else {
            return UserNameUtil.getDisplayNameForConversation(actor, innerBoard);
        }
    }

    /**
     * Fills board name, creator avatar, update time, creator name and the highlighted message
     * text; each view is set only when the messages layout provides it.
     */
    private void bindCommentResult(ResultViewHolder holder, GlobalSearchInteractor.SearchItem item) {

        BinderMessage message = (BinderMessage) item.getEntity();
        if (null != holder.nameView) {
            holder.nameView.setText(BinderUtil2.getDisplayName(item.getInnerBoard()));
        }
        if (null != holder.avatarView) {
            CoverHelper.showUserCover(holder.avatarView, message.getCreator(), false);
        }
        if (null != holder.timeView) {
            holder.timeView.setText(DateUtil.formatTimeOrDate(message.getUpdatedTime()));
        }
        if (null != holder.userNameView) {
            holder.userNameView.setText(UserNameUtil.getDisplayNameForConversation(message.getCreator(), item.getInnerBoard()));
        }
        if (null != holder.contentView) {
            String content = message.getContent();
            // The highlighter marks matches of the current query within the message content and
            // writes the styled result into the view.
            highlighter.highlight(content, query).applyTo(holder.contentView);
        }
    }

    private void bindTodoResult(final ResultViewHolder holder, GlobalSearchInteractor.SearchItem item) {
        final TaskEntity taskEntity = (TaskEntity) item.getEntity();
        if (null != holder.nameView) {
            holder.nameView.setText(BinderUtil2.getDisplayName(item.getInnerBoard()));
        }
        if (null != holder.titleView) {
            String title = taskEntity.getName();
            highlighter.highlight(title, query).applyTo(holder.titleView);
        }
        if (null != holder.timeView) {
            // Subtitle reads "<actor> • <date>", built from formatSubtitle and the task's creation
            // time.
            holder.timeView.setText(formatSubtitle(taskEntity.getCreator(), item) + " \u2022 " + DateUtil.formatTimeOrDate(taskEntity.getCreatedTime()));
        }

        // A Binder2 built from the task's object id decides the workflow indicator: visible only
        // for a standard-type binder, hidden otherwise.
        Binder2 binder = new Binder2(taskEntity.getObjectId());
        if (null != holder.workFlowView) {
            holder.workFlowView.setVisibility(binder.isStandardType() ? View.VISIBLE : View.GONE);
        }

    }

    private void bindTransactionResult(final ResultViewHolder holder, GlobalSearchInteractor.SearchItem item) {
        BinderTransaction transaction = (BinderTransaction) item.getEntity();
        if (null != holder.transactionIconView) {
            // The transaction type picks the icon: 10 the approval icon, 20 the acknowledgement
            // icon, 30 the file-request icon, and any other value the generic transaction icon.
            if (transaction.getType() == 10) {
                holder.transactionIconView.setImageResource(R.drawable.ic_action_type_approval);
            } else if (transaction.getType() == 20) {
                holder.transactionIconView.setImageResource(R.drawable.ic_action_type_ackownledgement);
            } else if (transaction.getType() == 30) {
                holder.transactionIconView.setImageResource(R.drawable.ic_action_type_file_request);
            } else {
                holder.transactionIconView.setImageResource(R.drawable.ic_action_type_transaction);
            }
        }
        if (null != holder.nameView) {
            holder.nameView.setText(BinderUtil2.getDisplayName(item.getInnerBoard()));
        }
        if (null != holder.titleView) {
            String title = transaction.getTitle();
            highlighter.highlight(title, query).applyTo(holder.titleView);
        }
        if (null != holder.contentView) {
            holder.contentView.setText(formatSubtitle(transaction.getCreator(), item) + " \u2022 " + DateUtil.formatTimeOrDate(transaction.getCreatedTime()));
        }

        Binder2 binder = new Binder2(transaction.getObjectId());
        if (null != holder.workFlowView) {
            holder.workFlowView.setVisibility(binder.isStandardType() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sessions show a time range plus a month and day badge taken from the session's start time;
     * the title is the highlighted session name.
     */
    private void bindSessionResult(ResultViewHolder holder, GlobalSearchInteractor.SearchItem item) {
        UserBinder userBinder = (UserBinder) item.getEntity();
        long startTime = BinderUtil2.getStartTime(userBinder);
        long endTime = BinderUtil2.getEndTime(userBinder);
        // Both times are formatted as times only, with UiUtils supplying an extra format flag for
        // the context.
        String start = DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_TIME | UiUtils.getTimeFormatFlag(context));
        String end = DateUtils.formatDateTime(context, endTime, DateUtils.FORMAT_SHOW_TIME | UiUtils.getTimeFormatFlag(context));
        if (null != holder.timeView) {
            holder.timeView.setText(AppContext.formatString(R.string.x_dash_x, start, end));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        if (null != holder.monthView) {
            // %tb gives the locale's abbreviated month name and %td the two-digit day, so a
            // session starting on the 5th shows "05".
            holder.monthView.setText(String.format("%tb", calendar));
        }
        if (null != holder.dayView) {
            holder.dayView.setText(String.format("%td", calendar));
        }
        if (null != holder.titleView) {
            String title = userBinder.getName();
            highlighter.highlight(title, query).applyTo(holder.titleView);
        }
    }

    /**
     * Files and signatures share the files layout, so each branch resets icon size, tag and
     * workflow visibility to undo whatever a previous item of the other kind left on a recycled
     * holder.
     */
    private void bindFileResult(final ResultViewHolder holder, GlobalSearchInteractor.SearchItem item) {
        if ("file".equals(item.getType())) {
            final BinderFile file = (BinderFile) item.getEntity();
            if (null != holder.nameView) {
                holder.nameView.setText(BinderUtil2.getDisplayName(item.getInnerBoard()));
            }
            if (null != holder.titleView) {
                // Add ViewTreeObserver to detect when we have the actual width
                holder.titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (textWidth == 0) {
                            textWidth = holder.titleView.getWidth();
                            notifyDataSetChanged();
                        }
                        if (textWidth != 0) {
                            holder.titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
                // Until a width has been measured this shows the full name; the rebind triggered
                // above applies the shortening.
                setHighlightedName(holder.titleView, file);
            }
            if (null != holder.timeView) {
                holder.timeView.setText(formatSubtitle(file.getCreator(), item) + " \u2022 " + DateUtil.formatTimeOrDate(file.getCreatedTime()));
            }

            if (null != holder.fileIconView) {
                ViewGroup.LayoutParams layoutParams = holder.fileIconView.getLayoutParams();
                // File icons use the 58 dimension for both sides, while signature icons below use
                // 44, so the size must be set on every bind.
                layoutParams.width = AppContext.getDimensionPixelSize(R.dimen.dimen_58);
                layoutParams.height = AppContext.getDimensionPixelSize(R.dimen.dimen_58);
                holder.fileIconView.setLayoutParams(layoutParams);
                // The file id is stored as the view tag; loadAvatar and loadAvatarThumbnail load
                // only while the tag still matches, so a late callback cannot overwrite a holder
                // that now shows another item.
                holder.fileIconView.setTag(file.getId());
                // The page-drawable path is taken only when a first page exists, has an empty
                // thumbnail path and has page type 0; every other case goes through
                // bindFileThumbnail.
                if (null == file.getFirstPage() || !StringUtils.isEmpty(file.getFirstPage().getThumbnailPath()) || file.getFirstPage().getPageType() != 0) {
                    bindFileThumbnail(holder, file);
                } else {
                    loadAvatar(holder, file);
                }
            }
            if (null != holder.workFlowView) {
                // The workflow indicator is always hidden for plain files.
                holder.workFlowView.setVisibility(View.GONE);
            }
        } else if ("signature".equals(item.getType())) {
            SignatureFile signatureFile = (SignatureFile) item.getEntity();
            if (null != holder.nameView) {
                holder.nameView.setText(BinderUtil2.getDisplayName(item.getInnerBoard()));
            }
            if (null != holder.titleView) {
                highlighter.highlight(signatureFile.getName(), query).applyTo(holder.titleView);
            }
            if (null != holder.timeView) {
                holder.timeView.setText(formatSubtitle(signatureFile.getCreator(), item) + " \u2022 " + DateUtil.formatTimeOrDate(signatureFile.getCreatedTime()));
            }

            if (null != holder.fileIconView) {
                ViewGroup.LayoutParams layoutParams = holder.fileIconView.getLayoutParams();
                layoutParams.width = AppContext.getDimensionPixelSize(R.dimen.dimen_44);
                layoutParams.height = AppContext.getDimensionPixelSize(R.dimen.dimen_44);
                holder.fileIconView.setLayoutParams(layoutParams);
                holder.fileIconView.setTag(signatureFile.getId());
                // Clearing any pending Glide request on this view stops an earlier file thumbnail
                // from later replacing the e-sign icon.
                Glide.with(context).clear(holder.fileIconView);
                holder.fileIconView.setImageResource(R.drawable.ic_action_type_esign);
                Binder2 binder2 = new Binder2(signatureFile.getObjectId());
                if (null != holder.workFlowView) {
                    // A Binder2 from the signature's object id shows the workflow indicator only
                    // for a standard-type binder.
                    holder.workFlowView.setVisibility(binder2.isStandardType() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Used for a type-0 first page without a thumbnail: the drawable built by PageHelper is the
     * loaded image and also the placeholder and fallback, cropped and rounded with the 6 dimension
     * radius.
     */
    private void loadAvatar(ResultViewHolder holder, BinderFile file) {
        if (holder.fileIconView.getTag().equals(file.getId())) {
            BaseRequestOptions<RequestOptions> options = new RequestOptions();
            options.transform(new RoundedCornersTransformation(AppContext.getDimensionPixelSize(R.dimen.dimen_6)))
                    .placeholder(PageHelper.createPageDrawable(file.getFirstPage()))
                    .fallback(PageHelper.createPageDrawable(file.getFirstPage()));
            ((RequestBuilder) Glide.with(context).load(PageHelper
                            .createPageDrawable(file.getFirstPage()))
                    .apply(options).skipMemoryCache(false)).into(holder.fileIconView);
        }
    }

    /**
     * Shown when a tapped result's binder cannot be fetched, is null, or, for sessions, does not
     * list the current user; it offers only a dismiss button.
     */
    private void showNoLongerExists() {
        new ColoredAlertDialogBuilder(context)
                .setTitle(AppContext.getString(R.string.No_longer_exists))
                .setMessage(AppContext.getString(R.string.This_content_may_have_been_deleted_or_otherwise_removed))
                .setNegativeButton(R.string.Dismiss, null).show();
    }

    /**
     * Adds to the list held since setResults; resultCount is not changed here, so the header keeps
     * the count from the last setResults call.
     */
    public void appendResults(List<GlobalSearchInteractor.SearchItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }


    public void setTransactionListener(TransactionListener transactionListener) {
        this.transactionListener = transactionListener;
    }

    /**
     * Receives a transaction whose object id has already been set to its board id, from the queued
     * task in the click handler.
     */
    interface TransactionListener {
        void openTransaction(BinderTransaction transaction);
    }

    /**
     * The controller is looked up once here. Highlight colours follow dark mode only on Android Q
     * or later; on older versions, or in light mode, the light background with black text is used.
     */
    public SearchResultsAdapter(Context context) {
        this.context = context;
        this.controller = (GlobalSearchControllerImpl) ActionListenerManager.getInstance().getObject(null, "GlobalSearchController");
        highlighter = new SearchHighlighter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(this.context)) {
            highlighter.setBackgroundColor(context.getResources().getColor(R.color.highlight_dark)).setForegroundColor(Color.WHITE);
        } else {
            highlighter.setBackgroundColor(context.getResources().getColor(R.color.highlight_light)).setForegroundColor(Color.BLACK);
        }
    }

    /**
     * Stores the query only; rows already bound keep their old highlights until they are bound
     * again.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Measure the length of the text that fits on the first line at the available width.
     */
    private int measureFittingLength(String text, TextPaint textPaint, int availableWidth) {
        // Null or empty text returns 0, so the caller's length comparison never triggers
        // shortening for it.
        if (text == null || "".equals(text)) return 0;
        // A StaticLayout wraps the text at the given width with no extra spacing or padding;
        // getLineEnd(0) is the exclusive end index of the first line, so a first line holding 12
        // characters returns 12.
        StaticLayout layout = new StaticLayout(
                text,
                textPaint,
                availableWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f, // line spacing multiplier
                0.0f, // line spacing extra
                false // includepad
        );
        // Get the end index of the first line
        return layout.getLineEnd(0);
    }

    /**
     * Set highlighted name, shortened to the measured width while keeping the file extension.
     */
    private void setHighlightedName(TextView textView, BinderFile file) {
        String fileName = file.getName();
        if (textWidth != 0) {
            // Shortening happens only once textWidth is known and the name is longer than what
            // fits on one line at that width.
            int maxLength = measureFittingLength(fileName, textView.getPaint(), textWidth);
            if (fileName.length() > maxLength) {
                // Show the first characters of the file name and the file extension.
                String fileExtension = FileNameUtils.getExtension(file);
                int extLen = StringUtils.isEmpty(fileExtension) ? 0 : fileExtension.length();
                // Three characters are reserved for the ellipsis plus the extension length.
                // Example: "annual_budget_summary.xlsx" (26 characters) with 20 fitting and
                // extension "xlsx" gives 20 - 3 - 4 = 13, producing "annual_budget" + "..." +
                // ".xlsx".
                maxLength = maxLength - 3 - extLen;
                // If the reservation leaves no room, the full name is kept unchanged.
                if (maxLength > 0) {
                    fileName = fileName.substring(0, maxLength) + "..." + (StringUtils.isEmpty(fileExtension) ? "" : ("." + fileExtension));
                }
            }
        }

        // Highlighting runs on the possibly shortened name, so a match inside the removed middle
        // part is not marked.
        highlighter.highlight(fileName, query).applyTo(textView);
    }

    /**
     * Show the file icon; when the page thumbnail is not available yet, fetch it and reload once done.
     */
    private void bindFileThumbnail(final ResultViewHolder holder, final BinderFile file) {
        // A page with no thumbnail path is drawn at once, showing the file-type icon while there
        // is no path, and then its thumbnail is fetched; completion and error both reload, so the
        // icon is refreshed either way.
        PageEntity page = file.getFirstPage();
        String pThumbnailFilePath = page != null ? page.getThumbnailPath() : "";
        if (StringUtils.isEmpty(pThumbnailFilePath) && page != null) {
            loadAvatarThumbnail(holder, file);
            // The callback can arrive after the holder was rebound to another item; the tag check
            // in loadAvatarThumbnail drops the reload in that case.
            page.fetchThumbnail(new EntityBase.PropertyListener() {
                @Override
                public void onProgress(String property, long oldValue, long newValue) {
                }

                @Override
                public void onCompleted(String property, String value) {
                    loadAvatarThumbnail(holder, file);
                }

                @Override
                public void onError(String property, int error, String description) {
                    loadAvatarThumbnail(holder, file);
                }
            });
        } else {
            loadAvatarThumbnail(holder, file);
        }
    }

    /**
     * Load page thumbnail avatar
     */
    private void loadAvatarThumbnail(ResultViewHolder holder, BinderFile file) {
        // Loads only while the view's tag still equals this file's id; the file-type icon for the
        // extension serves as placeholder and error image, and a missing first page loads an empty
        // path.
        if (holder.fileIconView.getTag().equals(file.getId())) {
            Glide
                    .with(context)
                    .load(null != file.getFirstPage() ? file.getFirstPage().getThumbnailPath() : "")
                    .apply(new RequestOptions().error(EntityFileUtil.getFileIcon(FileNameUtils.getExtension(file)))
                            .placeholder(EntityFileUtil.getFileIcon(FileNameUtils.getExtension(file)))
                            .transform(new RoundedCornersTransformation(AppContext.getDimensionPixelSize(R.dimen.dimen_6))))
                    .into(holder.fileIconView);
        }
    }

    /**
     * Center-crops a bitmap to the requested size and then rounds its corners with a fixed radius;
     * the cache key, equals and hashCode all depend only on the radius, so equal radii share
     * cached results.
     */
    class RoundedCornersTransformation extends BitmapTransformation {

        private static final String ID = "com.bumptech.glide.load.resource.bitmap.RoundedCorners";
        /**
         * The id bytes are computed once per instance and fed into the disk cache key together
         * with the radius.
         */
        private final byte[] ID_BYTES = ID.getBytes(Key.CHARSET);

        private int radius;

        public RoundedCornersTransformation(int radius) {
            this.radius = radius;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
            // The radius is written as four big-endian bytes, so different radii yield different
            // disk cache keys.
            messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // Cropping first makes the bitmap fill outWidth by outHeight, so the rounded corners
            // land on the visible edges.
            return TransformationUtils.roundedCorners(pool, TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight), radius);
        }

        @Override
        public boolean equals(Object o) {
            // Any two instances with the same radius are equal, which lets Glide treat their
            // requests and cached results as the same.
            if (o instanceof RoundedCornersTransformation) {
                RoundedCornersTransformation other = (RoundedCornersTransformation) o;
                return radius == other.radius;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Combines a fixed constant with the radius hash, so equal radii give equal hash
            // codes, consistent with equals.
            return Util.hashCode(-569625254, Util.hashCode(radius));
        }
    }
}
