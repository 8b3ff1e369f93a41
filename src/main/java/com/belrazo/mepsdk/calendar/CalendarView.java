/*
 * Shows a horizontally scrolling strip of TimedFlag items in a RecyclerView and keeps one selected
 * position, which each item receives when it is bound. Callers fill the list with addData,
 * addDataList or setDatas, order it with sortData, and move to an entry with scrollToDate,
 * scrollToPosition or smoothScrollToPosition. Each position-based scroll goes through
 * computeScrollOffset, which turns a target position into a pixel distance. As a side effect it
 * also updates the selection, tells the CalendarListener and redraws the old and new selected
 * items. When a user drag comes to rest, the strip snaps to the first visible item and selects it.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.CalendarDateUtil;

import calendar.presenter.MeetItemViewHolder;

import chat.feed.TimedFlag;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CalendarView extends RelativeLayout {
    private static final String TAG = CalendarView.class.getSimpleName();

    private RecyclerView recyclerView;
    /**
     * Package-visible and the same instance that init installs on the RecyclerView;
     * computeScrollOffset reads visible positions from it directly.
     */
    LinearLayoutManager layoutManager;
    private DateAdapter adapter;
    /**
     * Created lazily by the add methods or replaced by setDatas; while null the adapter reports
     * zero items.
     */
    private List<TimedFlag> dataList;
    private ViewHolderFactory viewHolderFactory;
    /**
     * Remembers the last selection so computeScrollOffset can redraw that item when the selection
     * moves.
     */
    private int previousPosition = 0;
    private int selectedPosition = 0;
    private CalendarListener listener;
    /**
     * Set on a touch ACTION_MOVE and cleared once scrolling goes idle, so only user drags trigger
     * the snap in the scroll listener, not programmatic scrolls.
     */
    private boolean userScrolling = false;

    public interface ViewHolderFactory {
        MeetItemViewHolder createViewHolder(ViewGroup parent, int viewType);
    }

    public interface CalendarListener {
        void onPositionChanged(int index);

        void onTouch(View v, MotionEvent event);
    }


    @SuppressWarnings("unused")
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Builds the horizontal list, installs the adapter with stable ids and adds the list as this
     * layout's only child; the two listeners together give snap-on-release.
     */
    private void init(Context context) {
        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new DateAdapter();
        adapter.setHasStableIds(true);
        setAdapter(adapter);
        addView(recyclerView);

        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    userScrolling = true;
                }
                if (listener != null) {
                    listener.onTouch(v, event);
                }
                // Returning false leaves the event to the RecyclerView, so normal dragging and
                // flinging still work.
                return false;
            }
        });

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The first visible item may be partly scrolled off; smoothScrollToPosition then
                // chooses it or its neighbour by how much of it is hidden.
                if (userScrolling && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        int firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                        selectedPosition = firstVisiblePosition;
                        smoothScrollToPosition(selectedPosition);
                    }
                    userScrolling = false;
                }
            }
        });
    }

    /**
     * Returns the pixel distance from the left edge of the first visible child to position, taking
     * the next item when more than half of that child is hidden. Example: width 100, first visible
     * 3, child left -60, position 5: |-60| > 50 so i = 1 and x = 40, then x = 2 * 100 + 40 = 240,
     * and selectedPosition becomes 6.
     */
    private int computeScrollOffset(int position) {
        int firstVisibleItemPos = layoutManager.findFirstVisibleItemPosition();
        View mChildView = recyclerView.getChildAt(0);
        // Used only when no child is laid out to measure.
        int width = getResources().getDimensionPixelSize(R.dimen.calendar_list_item_width);
        int x = 0, i = 0;
        if (null != mChildView) {
            x = mChildView.getLeft();
            width = mChildView.getWidth();//一个item view的宽度
            if (x >= width && width > 0) {//大于一个宽度的时候，减整数倍的宽度
                x = x % width;
            }
        }

        if (Math.abs(x) > width / 2) {
            i = 1;
            x += width;
        }

        Log.d(TAG, "getScrollX "
                + "position = " + position + " width = " + width + " childLeft = " + x);
        Log.d(TAG, "getScrollX FirstVisibleItem = " + firstVisibleItemPos);
        // (目标位置-第一个可见item的位置)*一条目的宽度+可能的偏移
        x = (position - firstVisibleItemPos) * width + x;

        // The selection changes here before any scrolling happens, and it can be one past the
        // requested position.
        selectedPosition = position + i;

        if (listener != null) {
            listener.onPositionChanged(selectedPosition);
        }

        // Both the old and the new selected items are rebound so their look follows the
        // selectedPosition passed to bind.
        adapter.notifyItemChanged(previousPosition);
        adapter.notifyItemChanged(selectedPosition);
        previousPosition = selectedPosition;

        Log.d(TAG, "getScrollX " + "x = " + x);
        return x;
    }

    private void setAdapter(RecyclerView.Adapter adapter) {
        if (adapter != null && recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    private void setLayoutManager(RecyclerView.LayoutManager manager) {
        if (manager != null && recyclerView != null) {
            recyclerView.setLayoutManager(manager);
        }
    }

    public int getFirstItemPosition() {
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            }
        }
        return 0;
    }

    public int getLastItemPosition() {
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            }
        }
        return 0;
    }

    /**
     * Appends without sorting; pass refresh as false to batch several additions and call
     * notifyDataChanged once.
     */
    public void addData(TimedFlag flag, boolean refresh) {
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        dataList.add(flag);
        if (refresh) {
            notifyDataChanged();
        }
    }

    public void addDataList(List<TimedFlag> flags, int index) {
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        // index must lie between 0 and the current size, or addAll throws
        // IndexOutOfBoundsException.
        dataList.addAll(index, flags);
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts on the first item whose date, formatted with CalendarDateUtil.formatDate, equals
     * dateString. Items dated today or later stay in the list but are disabled, and earlier items
     * are removed.
     */
    public void removeDataByDate(String dateString, boolean refresh) {
        if (dataList != null) {
            for (TimedFlag item : dataList) {
                Date startDate = item.getDate();
                if (startDate != null && TextUtils.equals(dateString, CalendarDateUtil.formatDate(startDate.getTime()))) {
                    if (startDate.after(new Date()) || DateUtils.isToday(startDate.getTime())) {
                        item.setEnabled(false);
                    } else {
                        dataList.remove(item);
                    }
                    // Leaving the loop right after the change stops the for-each iterator before
                    // it advances past a removed element.
                    break;
                }
            }
        }
        if (refresh) {
            notifyDataChanged();
        }
    }

    public void scrollByPixels(int pixels) {
        if (recyclerView != null) {
            recyclerView.scrollBy(pixels, 0);
        }
    }

    /**
     * Finds the first item whose formatted date equals the formatted target, counting dateless
     * items without matching them. With no match, position ends equal to size and nothing scrolls.
     * Off-screen targets jump and visible ones animate.
     */
    public void scrollToDate(Date date) {
        if (date == null) {
            return;
        }
        if (dataList != null) {
            int position = 0;
            for (TimedFlag item : dataList) {
                Date tmpDate = item.getDate();
                if (tmpDate == null) {
                    position++;
                    continue;
                }
                String startDate = CalendarDateUtil.formatDate(tmpDate.getTime());
                String formatStartTime = CalendarDateUtil.formatDate(date.getTime());
                if (TextUtils.equals(formatStartTime, startDate)) {
                    break;
                }
                position++;
            }
            if (position >= dataList.size()) {
                return;
            }
            int firstVisibleItem = getFirstItemPosition();
            int lastVisibleItem = getLastItemPosition();
            if (position < firstVisibleItem || position > lastVisibleItem) {
                Log.d(TAG, "onGlobalLayout scrollToPosition pos = " + position);
                scrollToPosition(position);
            } else {
                Log.d(TAG, "onGlobalLayout smoothScrollToPosition pos = " + position);
                smoothScrollToPosition(position);
            }
        }
    }

    /**
     * Jumps by the computed offset, so the selection and listener update just as they do in the
     * smooth variant.
     */
    public void scrollToPosition(int position) {
        Log.d(TAG, "scrollToPosition position = " + position + " mAdapter = " + adapter.getItemCount());
        if (recyclerView != null) {
            scrollByPixels(computeScrollOffset(position));
        }
    }

    public void smoothScrollByPixels(int pixels) {
        if (recyclerView != null) {
            recyclerView.smoothScrollBy(pixels, 0);
        }
    }

    public void smoothScrollToPosition(int position) {
        Log.d(TAG, "smoothScrollToPosition position = " + position + " mAdapter = " + adapter.getItemCount());
        if (recyclerView != null) {
            smoothScrollByPixels(computeScrollOffset(position));
        }
    }

    /**
     * Sorts in place from earliest to latest, puts dateless items last, and redraws everything.
     */
    public void sortData() {
        if (dataList != null) {
            Collections.sort(dataList, this.dateComparator);
            notifyDataChanged();
        }
    }

    public void setDatas(List<TimedFlag> list) {
        this.dataList = list;
        notifyDataChanged();
    }

    public List<TimedFlag> getDataList() {
        return dataList;
    }

    public void setListener(CalendarListener listener) {
        this.listener = listener;
    }

    public void setViewHolderInterface(ViewHolderFactory viewHolderFactory) {
        this.viewHolderFactory = viewHolderFactory;
    }

    /**
     * Item ids are the positions themselves, so an id follows a slot, not a TimedFlag.
     */
    class DateAdapter extends RecyclerView.Adapter<MeetItemViewHolder> {

      @NonNull
      @Override
      public MeetItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        if (viewHolderFactory != null) {
          return viewHolderFactory.createViewHolder(viewGroup, i);
        }
        return null;
      }

      @Override
      public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public void onBindViewHolder(@NonNull MeetItemViewHolder meetItemViewHolder, int i) {
        if (meetItemViewHolder != null) {
          meetItemViewHolder.bind(dataList.get(i), i, selectedPosition);
        }
      }
    }

    /**
     * Compares Date milliseconds in ascending order. Null items and items with a null date compare
     * greater than any dated item and equal to each other.
     */
    private Comparator<TimedFlag> dateComparator = new Comparator<TimedFlag>() {
        @Override
        public int compare(TimedFlag itemLeft, TimedFlag itemRight) {
            if (itemLeft == null || itemLeft.getDate() == null) {//排序异常时，排序到最末尾
                return (itemRight == null || itemRight.getDate() == null) ? 0 : 1;
            } else if (itemRight == null || itemRight.getDate() == null) {
                return -1;
            }
            long leftTime = itemLeft.getDate().getTime();
            long rightTime = itemRight.getDate().getTime();
            if (leftTime == rightTime) {
                return 0;
            } else {
                // Only the sign of the difference is returned, so no long is narrowed to int.
                long dif = leftTime - rightTime;
                return dif <= 0 ? -1 : 1;
            }
        }
    };

}
