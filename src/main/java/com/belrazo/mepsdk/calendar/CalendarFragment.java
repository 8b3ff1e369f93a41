/*
 * Shows a strip of days (CalendarView) above a list of meets grouped under sticky date headers,
 * and keeps both scrolled to the selected date that the presenter holds. The presenter is created
 * in onCreate and attached to this view at the end of initViews. It sends data back through the
 * show* callbacks: full loads, earlier entries pulled in by refresh, and incremental creates,
 * updates and deletes. The incremental callbacks patch both the list adapter and the strip's
 * TimedFlag data, then re-sort or refresh them. Two touch flags record which side the user last
 * touched, so only that side's selection moves the other and a scroll made by code does not echo
 * back. Meet actions go to a listener registered on the client delegate when one is set, and
 * otherwise to the presenter or navigation helpers.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BaseDialogFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.deeplink.MeetUtils;
import app.util.BinderUtil2;
import app.util.CalendarDateUtil;
import app.util.MeetNavigator;

import chat.feed.BinderEntry;
import chat.feed.TimedFlag;
import calendar.presenter.CalendarPresenter;
import calendar.presenter.CalendarPresenterImpl;
import calendar.presenter.DateLabelBinder;
import calendar.presenter.MeetItemViewHolder;
import calendar.presenter.MeetListAdapter;
import livechat.MEPClientDelegate;
import core.AppContext;
import icepick.Icepick;
import stickyheader.StickyHeaderDecoration;
import stickyheadercallback.GroupHeaderCallback;

import org.parceler.Parcels;

public class CalendarFragment extends BaseDialogFragment implements calendar.presenter.CalendarView, View.OnClickListener, CalendarView.ViewHolderFactory, CalendarView.CalendarListener {


    private RecyclerView recyclerView;
    private MeetListAdapter adapter;
    private PopupWindow popupWindow;
    private CalendarPresenter presenter;
    private StickyHeaderDecoration itemDecoration;
    private RecyclerView.AdapterDataObserver dataObserver;
    private View emptyView;
    private SwipeRefreshLayout refreshLayout;
    private CalendarView calendarView;
    /**
     * Set back to false each time showDayHeaders loads new strip data, so that load's layout
     * listener scrolls the strip to the selected date on the first layout only.
     */
    private boolean calendarLaidOut = false;
    /**
     * Nothing in this class sets this back to false, so only the first layout after
     * showUpcomingEntries scrolls the list to the selected date.
     */
    private boolean initialScrollDone = false;
    /**
     * True after the user touches the strip or taps a day cell; only then does onPositionChanged
     * move the list. Any touch on the list clears it.
     */
    private boolean itemSelectEnabled = false;
    /**
     * True after any touch on the list; only then do list header changes move the strip. A strip
     * touch or a day tap clears it.
     */
    private boolean headerSelectEnabled = false;
    /**
     * Cached pixel sizes derived from the strip width and dimension resources. Zero means not
     * computed yet, so a value that works out to zero is computed again on the next call.
     */
    private int spanCount = 0;
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * Last first-visible list position seen when scrolling stopped. showUpcomingEntries resets it
     * to -1 so that the next idle scroll always reports a header.
     */
    private int firstVisiblePosition = -1;


    /**
     * Finds the views and wires the listeners; runs from onCreateViewLazy after the content layout
     * is set. The presenter is attached last, so its callbacks can only arrive once every view
     * field is filled.
     */
    private void initViews() {
        // The strip field is assigned inside the log call's arguments. Java evaluates arguments
        // before the call, so the assignment happens whatever the log level.
        Log.d("CalendarFragment", "initViews: mCalendarView={}, this={}", calendarView = (CalendarView) findViewById(com.belrazo.mepsdk.R.id.list_calendar), this);
        // This fragment builds the strip's day view holders (createViewHolder) and receives its
        // position and touch callbacks.
        calendarView.setViewHolderInterface(this);
        calendarView.setListener(this);
        emptyView = findViewById(R.id.empty);
        recyclerView = (RecyclerView) findViewById(R.id.list_meet);
        LinearLayoutManager llm = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(llm);
        // Any touch on the list gives sync control to the list: list headers then drive the strip,
        // and strip positions stop driving the list. Returning false leaves the gesture to the
        // list's normal handling.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                headerSelectEnabled = true;
                itemSelectEnabled = false;
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        adapter = new MeetListAdapter(getBaseActivity(), this);
        recyclerView.setAdapter(adapter);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);

                // Only acts once scrolling stops, and only if the first visible row changed. For
                // example, a fling from row 0 that ends at row 12 reports row 12 once, not each
                // row passed on the way.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        int firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                        if (firstVisiblePosition != CalendarFragment.this.firstVisiblePosition) {
                            CalendarFragment.this.firstVisiblePosition = firstVisiblePosition;
                            onHeaderSelected(CalendarFragment.this.firstVisiblePosition);
                        }
                    }
                }
            }
        });
        // Each full change, insert or removal in the adapter rechecks whether the empty
        // placeholder should show.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        };
        adapter.registerAdapterDataObserver(dataObserver);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // Pull-to-refresh first makes the strip's first day the selected date, then asks the
        // presenter for earlier meets. The spinner is stopped by showUpcomingEntries,
        // showPreviousEntries or showNoMorePrevious.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (presenter != null) {
                    if (calendarView != null && calendarView.getDataList() != null && !calendarView.getDataList().isEmpty()) {
                        presenter.setSelectedDate(calendarView.getDataList().get(0).getDate());
                    }
                    presenter.loadPreviousMeets(false);
                }
            }
        });

        // Tints the spinner with the theme's colorPrimary, falling back to black when the
        // attribute can't be resolved.
        int color = MaterialColors.getColor(requireContext(), R.attr.colorPrimary, Color.BLACK);
        refreshLayout.setColorSchemeColors(color);

        // onCreate runs before the lazy view creation, so the presenter created there is in place
        // by this point.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Does nothing until both the placeholder and the adapter exist.
     */
    private void updateEmptyView() {
        if (emptyView != null && adapter != null) {
            boolean isEmpty = adapter.isEmpty();
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Handles a meet row's action button by the tag's action type; a null tag is ignored. For
     * start, join and restart, a join listener registered on the client delegate handles the
     * action alone when present. The cast assumes the client delegate is a MEPClientDelegate.
     */
    private void onMeetAction(CalendarMeetViewHolder.MeetActionTag tag) {
        if (tag == null) return;
        switch (tag.actionType) {
            case CalendarMeetViewHolder.MeetActionTag.ACTION_START: // start
                ActionListener<Meet> startListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();
                if (startListener != null) {
                    Log.i("CalendarFragment", "Click start button: notify callback");
                    startListener.onAction(null, new MeetImpl(tag.binder));
                } else {
                    // When confirmEarlyStart returns true, starting is left to its confirm
                    // callback; when it returns false, the meet is started here at once.
                    boolean isEarlyStart = MeetUtils.confirmEarlyStart(tag.binder, getBaseActivity(), (dialog, which) -> {
                        startMeetOnConfirm(tag, dialog, which);
                    });
                    if (!isEarlyStart && presenter != null) {
                        presenter.startScheduledMeet(tag.binder, false);
                    }
                }
                break;
            case CalendarMeetViewHolder.MeetActionTag.ACTION_JOIN: // join
                ActionListener<Meet> joinListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();
                if (joinListener != null) {
                    Log.i("CalendarFragment", "Click join button: notify callback");
                    joinListener.onAction(null, new MeetImpl(tag.binder));
                } else {
                    joinMeet(tag.binder);
                }
                break;
            // Restart uses the same join listener as start and join; without one, the presenter
            // starts the scheduled meet with the restart flag set.
            case CalendarMeetViewHolder.MeetActionTag.ACTION_RESTART: // restart
                ActionListener<Meet> restartListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();
                if (restartListener != null) {
                    Log.i("CalendarFragment", "Click start button: notify callback");
                    restartListener.onAction(null, new MeetImpl(tag.binder));
                } else {
                    if (presenter != null) {
                        presenter.startScheduledMeet(tag.binder, true);
                    }
                }
                break;
            case 3: // cancel
                if (presenter != null) {
                    presenter.cancelMeet(tag.binder);
                }
                break;
            case 2:
                DimenUtil.showUnavailable();
                break;
        }
    }

    /**
     * Confirm callback for an early start; the dialog and the pressed button are ignored, and the
     * meet starts as a normal, non-restart start.
     */
    private void startMeetOnConfirm(CalendarMeetViewHolder.MeetActionTag tag, DialogInterface dialog, int which) {
        presenter.startScheduledMeet(tag.binder, false);
    }


    /**
     * Joining an audio call is refused while the device is in a phone call; an alert about the
     * microphone is shown instead and the presenter is not called.
     */
    private void startCall(UserBinder binder) {
        if (UiUtils.isInCall(AppContext.getContext())) {
            Log.w("CalendarFragment", "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(R.string.Unable_to_access_microphone), null);
            return;
        }
        presenter.joinAudioCall(binder);
    }

    /**
     * A null binder is ignored. Only one live meet may run, so if one is in progress the
     * unable-to-meet dialog shows and nothing else happens. After MeetUtils.startMeet, a binder
     * that MeetNavigator opens itself ends here; otherwise UC meets go through startCall and the
     * rest through presenter.joinMeet.
     */
    private void joinMeet(UserBinder binder) {
        if (binder != null) {
            if (LiveMeetManager.isMeetInProgress()) {
                MeetUtils.showUnableToMeetDialog(true);
                return;
            }
            MeetUtils.startMeet(binder);
            if (MeetNavigator.openMeetBinder(binder, getContext())) return;
            if (binder.isUCMeet()) {
                startCall(binder);
            } else if (presenter != null) {
                presenter.joinMeet(binder);
            }
        }
    }

    /**
     * Copies the meet recording's URL to the clipboard when the row's binder has a recording with
     * a non-empty URL; in every other case nothing happens.
     */
    private void showMeetInfo(CalendarMeetViewHolder.MeetActionTag tag) {
        if (tag != null && tag.binder != null) {
            ResourceEntity meetRecord = tag.binder.getMeetRecord();
            if (meetRecord != null) {
                String url = meetRecord.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    DimenUtil.copyToClipboard(AppContext.getContext(), url);
                }
            }
        }
    }

    /**
     * Row height from a dimension resource, cached. While the fragment is not added it returns 0
     * and tries again on the next call.
     */
    private int getItemHeight() {
        if (itemHeight == 0) {
            if (isAdded()) {
                itemHeight = getResources().getDimensionPixelSize(R.dimen.calendar_list_item_height);
            }
        }
        return itemHeight;
    }

    /**
     * Day cell width is the strip width divided by the span count, using integer division; for
     * example, a 1080 px strip with 7 cells gives 154 px. With a span of 0 the whole strip width
     * is used. Before the strip is laid out its width is 0, so 0 is returned and recomputed later.
     */
    private int getItemWidth() {
        if (itemWidth == 0) {
            if (isAdded()) {
                itemWidth = calendarView.getWidth();
                if (getSpanCount() != 0) {
                    itemWidth = itemWidth / getSpanCount();
                }
            }
        }
        return itemWidth;
    }


    /**
     * Number of whole nominal-width cells that fit in the strip; for example, 1080 px / 150 px
     * gives 7. It stays 0 until the strip has a width, and is retried on later calls.
     */
    private int getSpanCount() {
        if (spanCount == 0) {
            if (isAdded()) {
                int dimension = getResources().getDimensionPixelSize(R.dimen.calendar_list_item_width);
                spanCount = calendarView.getWidth() / dimension;
            }
        }
        return spanCount;
    }

    private void scrollCalendarTo(Date date) {
        if (presenter != null && calendarView != null) {
            calendarView.scrollToDate(date);
        }
    }


    /**
     * Scrolls the list so the entry found for the date sits at the top with no offset. A result
     * outside the adapter's range, such as a negative one, leaves the list where it is.
     */
    private void scrollListTo(Date date) {
        if (adapter == null || presenter == null) return;
        int i = adapter.findPositionForDate(date);
        if (i >= 0 && i < adapter.getItemCount()) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(i, 0);
        }
    }


    /**
     * Opens the meet screen for the binder, passing its meet info wrapped as a UserImpl under
     * "call_peer_user"; a null binder does nothing.
     */
    @Override
    public void showCallJoined(UserBinder binder) {
        if (binder != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("call_peer_user", new UserImpl(binder.getMeetInfo()));
            BinderNavigator.navigateToMeet(getContext(), new MeetImpl(binder), bundle);
        }
    }

    /**
     * Adds newly created meets. Meets whose active time is past the presenter's max time are
     * skipped. Each remaining time is formatted and parsed back, so meets on the same formatted
     * date share one Date. The strip's matching day is enabled, or a new enabled day is added, and
     * an entry is added to the list. Sorting and the header refresh happen once, after all meets
     * are added.
     */
    @Override
    public void showCreatedMeets(List<UserBinder> items) {
        Log.d("CalendarFragment", "notifyItemsAdded: mCalendarView={}, this={}", this.calendarView, this);
        Iterator<UserBinder> iterator = items.iterator();
        // The outer loop body runs once: the inner loop drains the iterator, and the block then
        // returns.
        while (true) {
            while (iterator.hasNext()) {
                UserBinder binder = iterator.next();
                long active_time = BinderUtil2.getActiveTime(binder);
                if (active_time > presenter.getMaxTime()) {
                    continue;
                }

                String dateStr = CalendarDateUtil.formatDate(active_time);
                Date date = CalendarDateUtil.parseDate(dateStr);
                if (calendarView != null) {
                    List<TimedFlag> mDataList = calendarView.getDataList();
                    boolean flag = false;
                    if (mDataList != null) {
                        for (int position = 0; position < mDataList.size(); position++) {
                            TimedFlag mCalendarDay = mDataList.get(position);
                            // Days match by comparing the formatDate strings of both dates, not
                            // the Date objects themselves.
                            if (mCalendarDay.getDate() != null && TextUtils.equals(CalendarDateUtil.formatDate(mCalendarDay.getDate().getTime()), CalendarDateUtil.formatDate(date.getTime()))) {
                                mCalendarDay.setEnabled(true);
                                flag = true;
                                break;
                            }
                        }
                    }
                    if (!flag) {
                        // No day matched, so an enabled flag for this date is appended; sortData
                        // after the loop puts it in order.
                        calendarView.addData(new TimedFlag(date, true), false);
                    }
                }

                if (adapter != null) {
                    adapter.addItem(new BinderEntry(date, dateStr, binder), false);
                }
            }
            if (calendarView != null) {
                calendarView.sortData();
            }
            if (adapter != null) {
                adapter.removeEmptyToday();
                adapter.sortItems();
            }
            // Sticky headers are refreshed after the reorder so their labels follow the new row
            // positions.
            StickyHeaderDecoration decoration = this.itemDecoration;
            if (decoration != null) {
                decoration.refresh();
            }
            return;
        }
    }


    /**
     * The presenter's selected date, or the current time when there is no presenter.
     */
    public Date getCurrentDate() {
        return presenter != null ? presenter.getSelectedDate() : new Date();
    }

    /**
     * The strip's selected day changed. This acts only while the user drives the strip; then the
     * list scrolls to that day and the presenter records it. The position is used directly as an
     * index into the strip data.
     */
    @Override
    public void onPositionChanged(int position) {
        if (presenter == null || !itemSelectEnabled) {
            return;
        }
        Log.d("CalendarFragment", "onItemSelect position = " + position);
        TimedFlag item = calendarView.getDataList().get(position);
        if (item != null) {
            Date date = item.getDate();
            if (date != null) {
                scrollListTo(date);
                presenter.setSelectedDate(date);
            }
        }
    }

    /**
     * Mirror of onPositionChanged for the list: it acts only while the user drives the list,
     * scrolls the strip to the entry's date and records it as selected.
     */
    public void onHeaderSelected(int position) {
        if (presenter == null || !headerSelectEnabled) {
            return;
        }
        Log.d("CalendarFragment", "onHeaderSelect position = " + position);
        if (adapter != null) {
            BinderEntry item = adapter.getItemAt(position);
            if (item != null) {
                Date date = item.getDate();
                scrollCalendarTo(date);
                presenter.setSelectedDate(date);
            }
        }
    }

    /**
     * Presenter-requested date; moves both views, with no touch-flag check.
     */
    @Override
    public void showDate(Date date) {
        scrollCalendarTo(date);
        scrollListTo(date);
    }


    /**
     * Full reload of the list. It resets the first-visible tracker, stops the refresh spinner and
     * builds a new header decoration. The old decoration is removed first, so only one set of
     * headers is drawn.
     */
    @Override
    public void showUpcomingEntries(List<BinderEntry> binderEntries, int position) {
        firstVisiblePosition = -1;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        itemDecoration = StickyHeaderDecoration.Builder.init(new GroupHeaderCallback() {
            @Override
            public String getGroupName(int position) {
                // A position outside the adapter gives no group name, and in getGroupView no
                // header view.
                if (adapter.getItemCount() > position && position >= 0) {
                    return adapter.getItemAt(position).getLabel();
                }
                return null;
            }

            @Override
            public View getGroupView(int position) {
                View headerView = null;
                if (adapter.getItemCount() > position && position >= 0) {
                    // A header view is inflated and bound on each call, sized to the list's
                    // current width.
                    int width = recyclerView.getWidth();
                    headerView = getBaseActivity().getLayoutInflater().inflate(R.layout.mx_meet_list_item_header, null, false);
                    new DateLabelBinder(getBaseActivity()).bindDate(headerView, adapter.getItemAt(position), width);
                }
                return headerView;
            }
        }).setGroupHeight(DimenUtil.dpToPx(getBaseActivity(), 30.0F)).setGroupBackground(MaterialColors.getColor(requireContext(), R.attr.colorSurface, Color.TRANSPARENT)).build();

        recyclerView.addItemDecoration(itemDecoration);
        adapter.setItems(binderEntries);
        adapter.sortItems();
        recyclerView.setTag(position);
        // The listener stays registered after it runs, but it scrolls only on the first layout,
        // because initialScrollDone stays true.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!initialScrollDone) {
                    scrollListTo(presenter.getSelectedDate());
                    initialScrollDone = true;
                }
            }
        });
    }


    /**
     * Merges earlier entries at the given position, rebinds every row and refreshes the headers so
     * they match the shifted positions.
     */
    @Override
    public void showPreviousEntries(List<BinderEntry> items, int position) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (adapter != null) {
            adapter.addItems(items, position);
            adapter.notifyDataSetChanged();
        }
        if (itemDecoration != null) {
            itemDecoration.refresh();
        }
    }


    /**
     * A row tap goes to the view-meet listener on the client delegate when one is set. Otherwise
     * the meet details open, told whether the adapter considers the meet restartable.
     */
    public void onMeetItemClick(UserBinder binder) {
        ActionListener<Meet> mViewMeetListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getViewMeetListener();
        if (mViewMeetListener != null) {
            Log.i("CalendarFragment", "Click meet item: notify callback");
            mViewMeetListener.onAction(null, new MeetImpl(binder));
        } else {
            MeetUtils.openMeetDetails(getBaseActivity(), this, binder, adapter.isRestartable(binder));
        }
    }

    @Override
    public void showMeetJoined(String chatObjID) {
        Bundle bundle = new Bundle();
        BinderNavigator.navigateToLiveMeet(getContext(), bundle);

    }


    /**
     * Shows a progress indicator; onDestroy dismisses any indicator left for this activity.
     */
    @Override
    public void showStartingMeet() {
        ProgressHudManager.showProgress(getBaseActivity(), AppContext.getString(R.string.Starting));
    }


    /**
     * Loads the strip's days. The work is posted so the strip has been measured first, since
     * getSpanCount needs its width. It appends spanCount - 1 entries built with TimedFlag(true) to
     * the caller's list: for example 6 when 7 cells fit, and none when the span is 0 or 1.
     */
    @Override
    public void showDayHeaders(List<TimedFlag> list, int position) {
        Log.d("CalendarFragment", "setCalendarListItems listDays = " + list.size() + " / position = " + position);
        calendarView.setTag(position);
        calendarView.post(new Runnable() {
            @Override
            public void run() {
                int spanCount = getSpanCount();
                for (int i = 0; i < spanCount - 1; i++) {
                    list.add(new TimedFlag(true));
                }
                calendarView.setDatas(list);
                // Reset so this load's layout listener scrolls the strip to the selected date
                // once.
                calendarLaidOut = false;
                calendarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!calendarLaidOut) {
                            scrollCalendarTo(presenter.getSelectedDate());
                            calendarLaidOut = true;
                        }
                    }
                });
            }
        });
    }

    /**
     * Earlier days are added to the strip at the given position; the strip's own method decides
     * how they are placed.
     */
    @Override
    public void showPreviousDayHeaders(List<TimedFlag> items, int position) {
        if (calendarView != null) {
            calendarView.addDataList(items, position);
        }
    }

    /**
     * Removes the adapter's empty today entry, rebinds all rows and refreshes the headers. It also
     * runs whenever the tab becomes visible.
     */
    @Override
    public void refreshTime() {
        if (adapter != null) {
            adapter.removeEmptyToday();
            adapter.notifyDataSetChanged();
        }
        if (itemDecoration != null) {
            itemDecoration.refresh();
        }
    }

    /**
     * Removes each deleted meet from the list. A non-empty label returned by removeBinder names a
     * day to drop from the strip. Meets past the presenter's max time are skipped.
     */
    @Override
    public void showMeetsDeleted(List<UserBinder> items) {
        String tLabel;
        long active_time;
        for (UserBinder data : items) {
            active_time = BinderUtil2.getActiveTime(data);
            if (active_time > presenter.getMaxTime()) {
                continue;
            }
            tLabel = null;
            if (adapter != null) {
                tLabel = adapter.removeBinder(data, false);
            }
            if (tLabel != null && tLabel.length() > 0 && calendarView != null) {
                calendarView.removeDataByDate(tLabel, false);
            }
        }
        // Removals shift positions, so the list is re-sorted and scrolled back to the selected
        // date. The strip is only notified, not re-sorted.
        if (adapter != null) {
            adapter.removeEmptyToday();
            adapter.sortItems();
            scrollListTo(getCurrentDate());
        }
        if (calendarView != null) {
            calendarView.notifyDataChanged();
        }
        if (itemDecoration != null) {
            itemDecoration.refresh();
        }
    }

    @Override
    public void showNoMorePrevious() {
        // No earlier meets remain, so only the spinner is stopped.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }


    /**
     * Updated meets may have moved to another day. A non-empty label from updateItemDate names a
     * day to drop from the strip. The new day is then enabled or added in the strip if it is
     * within the max time. Meets past the max time are removed from the list, and others are added
     * only if the adapter doesn't already hold them.
     */
    @Override
    public void showMeetsUpdated(List<UserBinder> items) {
        if (items != null) {
            String tLabel;
            long activeTime;
            Iterator<UserBinder> it = items.iterator();
            while (it.hasNext()) {
                UserBinder binder = it.next();
                activeTime = BinderUtil2.getActiveTime(binder);
                String dateStr = CalendarDateUtil.formatDate(activeTime);
                Date date = CalendarDateUtil.parseDate(dateStr);
                tLabel = null;
                if (adapter != null) {
                    tLabel = adapter.updateItemDate(binder, false);
                }
                if (tLabel != null && tLabel.length() > 0 && calendarView != null) {
                    calendarView.removeDataByDate(tLabel, false);
                }
                if (calendarView != null && activeTime <= presenter.getMaxTime()) {
                    List<TimedFlag> mDataList = calendarView.getDataList();
                    boolean flag = false;
                    if (mDataList != null) {
                        for (int position = 0; position < mDataList.size(); position++) {
                            TimedFlag timedFlag = mDataList.get(position);
                            if (timedFlag.getDate() != null && TextUtils.equals(CalendarDateUtil.formatDate(timedFlag.getDate().getTime()), CalendarDateUtil.formatDate(date.getTime()))) {
                                timedFlag.setEnabled(true);
                                flag = true;
                                break;
                            }
                        }
                    }
                    if (!flag) {
                        calendarView.addData(new TimedFlag(date, true), false);
                    }
                }
                // This step runs even when the adapter is null.
                if (activeTime > presenter.getMaxTime()) {
                    adapter.removeBinder(binder, false);
                } else if (!adapter.containsBinder(binder)) {
                    adapter.addItem(new BinderEntry(date, dateStr, binder), false);
                }
            }
        }
        // Unlike showMeetsDeleted, added days may be out of order here, so the strip is sorted
        // before it is notified.
        if (calendarView != null) {
            calendarView.sortData();
            calendarView.notifyDataChanged();
        }
        if (adapter != null) {
            adapter.removeEmptyToday();
            adapter.sortItems();
        }
        if (itemDecoration != null) {
            itemDecoration.refresh();
        }
    }


    @Override
    public void showInvitees(InviteesVO inviteesVO) {

    }

    /**
     * A status change is handled like a row tap: a registered view-meet listener gets it, or the
     * details screen opens.
     */
    @Override
    public void showMeetStatusChanged(UserBinder binder) {
        onMeetItemClick(binder);
    }


    /**
     * The content layout must be set before initViews, because every findViewById call there
     * depends on it.
     */
    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        super.setContentView(R.layout.fragment_meet_list);
        Log.d("CalendarFragment", "onCreateViewLazy()");
        initViews();
    }

    /**
     * For an OK result with request code 133, the meet is unwrapped from "arg_meet_from_calendar".
     * It is then joined when the join extra is true, or else started with the restart extra, which
     * defaults to false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (133 == requestCode && resultCode == Activity.RESULT_OK) {
            Bundle extra = data.getExtras();
            boolean join_meet_flag = data.getBooleanExtra("join_meer_flag", false);
            if (presenter != null) {
                UserBinderVO itemVO = Parcels.unwrap(extra.getParcelable("arg_meet_from_calendar"));
                if (itemVO != null) {
                    if (join_meet_flag) {
                        joinMeet(itemVO.toUserBinder());
                    } else {
                        boolean is_restart_flag = data.getBooleanExtra("start_meet_is_restart_flag", false);
                        presenter.startScheduledMeet(itemVO.toUserBinder(), is_restart_flag);
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("CalendarFragment", "onAttach");

    }

    /**
     * Dispatches clicks by view id. The row and reject-button tags hold a UserBinder; the
     * action-button and play tags hold a MeetActionTag.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.meet_list_item_root_layout == id) {
            UserBinder tag = (UserBinder) v.getTag();
            onMeetItemClick(tag);
            return;
        }

        if (R.id.btn_action == id) {
            CalendarMeetViewHolder.MeetActionTag _TAG = (CalendarMeetViewHolder.MeetActionTag) v.getTag();
            onMeetAction(_TAG);
            return;
        }

        if (R.id.tv_play == id || R.id.iv_play == id) {
            CalendarMeetViewHolder.MeetActionTag _TAG = (CalendarMeetViewHolder.MeetActionTag) v.getTag();
            showMeetInfo(_TAG);
            return;
        }

        // Invites the meet's user again, identified by email when it has one and by user id
        // otherwise. With no meet info, an empty InviteesVO is sent.
        if (R.id.btn_reject == id) {
            UserBinder binder = (UserBinder) v.getTag();
            InviteesVO _InviteesVO = new InviteesVO();
            UserBase user = binder.getMeetInfo();
            if (user != null) {
                if (!TextUtils.isEmpty(user.getEmail())) {
                    List<String> emails = new ArrayList<>();
                    emails.add(user.getEmail());
                    _InviteesVO.setEmails(emails);
                } else {
                    List<String> ids = new ArrayList<>();
                    ids.add(user.getUserId());
                    _InviteesVO.setUserIds(ids);
                }
            }
            if (presenter != null) {
                presenter.inviteToMeet(binder, _InviteesVO);
            }

        }
    }

    /**
     * The presenter exists from here onward, before any view is created; Icepick then restores any
     * saved state into this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CalendarFragment", "onCreate() : savedInstanceState:" + savedInstanceState);
        presenter = new CalendarPresenterImpl();
        presenter.setData(null);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }


    /**
     * Cleans up the presenter and dismisses any progress indicator left from showStartingMeet.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("CalendarFragment", "onDestroy()");
        if (presenter != null) {
            presenter.cleanup();
        }
        ProgressHudManager.dismissForContext(getBaseActivity());
    }

    /**
     * The presenter is detached before the view hierarchy is torn down by super.onDestroyView.
     */
    @Override
    public void onDestroyView() {
        Log.d("CalendarFragment", "onDestroyView()");
        if (presenter != null) {
            presenter.detachView();
        }
        popupWindow = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("CalendarFragment", "onDetach");
    }

    /**
     * The presenter's refresh timer runs only between onResume and onPause.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("CalendarFragment", "onPause()");
        if (presenter != null) {
            presenter.stopRefreshTimer();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d("CalendarFragment", "onResume()");
        if (presenter != null) {
            presenter.startRefreshTimer();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * A touch on the strip gives sync control to the strip, the reverse of the list's touch
     * listener.
     */
    @Override
    public void onTouch(View v, MotionEvent event) {
        headerSelectEnabled = false;
        itemSelectEnabled = true;
    }


    /**
     * On becoming visible, it asks the presenter for the title and refreshes times and rows.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (presenter != null) {
                presenter.getTitle();
            }
            refreshTime();
        }
    }


    /**
     * The subtitle is applied as this tab's title only when the host is MainActivity; other hosts
     * ignore it.
     */
    @Override
    public void setSubtitle(String subtitle) {
        if (getBaseActivity() instanceof MainActivity) {
            ((MainActivity) getBaseActivity()).setTabTitle(subtitle, CalendarFragment.class);
        }
    }

    /**
     * Creates a strip day cell sized by getItemWidth and getItemHeight. Tapping a day gives
     * control to the strip and smooth-scrolls the strip to that position.
     */
    @Override
    public MeetItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getBaseActivity()).inflate(R.layout.mx_calendar_list_item_2, parent, false);
        CalendarDayViewHolder viewHolder = new CalendarDayViewHolder(getBaseActivity(), view, getItemWidth(), getItemHeight(), new CalendarDayViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (calendarView != null) {
                    headerSelectEnabled = false;
                    itemSelectEnabled = true;
                    calendarView.smoothScrollToPosition(position);
                }
            }
        });
        return viewHolder;
    }
}
