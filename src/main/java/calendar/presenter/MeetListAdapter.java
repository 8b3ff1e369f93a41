/*
 * Shows a calendar list in which each entry either carries a meet binder (view type 100) or stands
 * as an empty-day placeholder (101). Callers fill the list through setItems, addItem or addItems
 * and keep it ordered with sortItems, which sorts by the meet's active time or the entry date. An
 * observer that the adapter registers on itself rebuilds the per-topic groups and the set of
 * restartable meets on every notifyDataSetChanged, posts that set on the EventBus, and bind then
 * marks those rows. Methods that change items without notifying leave the restart set stale until
 * the next full refresh.
 */
package calendar.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.CalendarMeetViewHolder;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import chat.feed.BinderEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.payload.ItemPayload;

import app.util.BinderUtil2;
import app.util.CalendarDateUtil;
import app.util.DateUtil;

public class MeetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "rd.i";
    /**
     * Null until a list is set or added; most accessors guard against that.
     */
    private List<BinderEntry> items;
    /**
     * Groups meet entries by meet session key so that occurrences of the same meet can be
     * compared; rebuilt on each refresh.
     */
    private Map<String, List<BinderEntry>> itemsByTopic = new HashMap<>();
    private List<UserBinder> restartList =  new ArrayList<>();
    private Context context;
    private View.OnClickListener clickListener;
    /**
     * onChanged fires on notifyDataSetChanged, not on ranged notifications, so only full refreshes
     * recompute the restart list.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver () {
        @Override
        public void onChanged() {
            refreshRestartList();
        }
    };
    /**
     * Orders entries in ascending order by the binder's active time, or by the entry date for
     * placeholders. For example, a placeholder dated at the start of today sorts before a meet
     * that becomes active later today.
     */
    private Comparator<BinderEntry> itemComparator = new Comparator<BinderEntry>() {
        @Override
        public int compare(BinderEntry lhs, BinderEntry rhs) {
            final UserBinder b1 = lhs.getBinder();
            final UserBinder b2 = rhs.getBinder();
            long date1 = 0;
            long date2 = 0;
            if (b1 != null) {
                date1 = BinderUtil2.getActiveTime(b1);
            } else {
                date1 = lhs.getDate().getTime();
            }
            if (b2 != null) {
                date2 = BinderUtil2.getActiveTime(b2);
            } else {
                date2 = rhs.getDate().getTime();
            }
            if (date1 == date2) {
                return 0;
            } else if ((date1 - date2) > 0) {
                return 1;
            }
            return -1;
        }
    };

    public MeetListAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        registerAdapterDataObserver(dataObserver);
    }

    // Whether an ended meet owned by the current user can be restarted
    private boolean isMeetRestartable(UserBinder meet) {
        // A meet qualifies only if it has a schedule, has ended, is owned by the current user, has
        // a scheduled end in the future, and is the most recently active ended occurrence of its
        // topic with no other occurrence running or pending on the day it started.
        final String currentTopic = meet.getMeetSessionKey();
        // 1: Check schedule
        if (BinderUtil2.hasNoSchedule(meet)) {
            return false;
        }
        // 2: Check ended
        if (!meet.isMeetEnded()) {
            return false;
        }
        // 3: Check owner
        if (!meet.getMeetInfo().isMyself()) {
            return false;
        }
        // 4: Check expiration
        if (meet.getScheduledEndTime() <= System.currentTimeMillis()) {
            return false;
        }
        Log.d(TAG, "isMeetCanRestart topic = {}", meet.getMeetTopic());
        boolean isTodayStartScheduleEnded = true;
        // When the meet started on a different day from its schedule, the scheduled end's time of
        // day is moved onto the start day. For example, a 10:00–11:00 schedule on Monday with a
        // start on Wednesday at 10:05 is compared as Wednesday 11:00; if that is already past, the
        // meet is not restartable.
        if (!DateUtil.isSameDay(meet.getMeetStartTime(), meet.getScheduledStartTime())) {
            Log.d(TAG, "isMeetCanRestart meetStartTime = {}, scheduledStartTime = {}",
                    DateUtil.formatDate(meet.getMeetStartTime()),
                    DateUtil.formatDate(meet.getScheduledStartTime()));
            Calendar meetStartC = Calendar.getInstance();
            meetStartC.setTimeInMillis(meet.getMeetStartTime());
            Calendar todayScheduleEndC = Calendar.getInstance();
            todayScheduleEndC.setTimeInMillis(meet.getScheduledEndTime());
            // Only the year, month and day are replaced, so the hour and minute of the scheduled
            // end are kept.
            todayScheduleEndC.set(meetStartC.get(Calendar.YEAR),
                    meetStartC.get(Calendar.MONTH),
                    meetStartC.get(Calendar.DAY_OF_MONTH));

            if (todayScheduleEndC.getTimeInMillis() > System.currentTimeMillis()) {
                isTodayStartScheduleEnded = false;
            } else {
                Log.d(TAG, "isMeetCanRestart meet's schedule date is not today and meet is past the today's schedule end time");
                return false;
            }
        }

        //5: check conflict meets
        List<BinderEntry> list = itemsByTopic.get(currentTopic);
        List<BinderEntry> todayList = new ArrayList<>();
        List<BinderEntry> endedList = new ArrayList<>();
        // Any started occurrence, or any unended one scheduled on the start day, blocks a restart.
        // Ended occurrences are collected, and pending ones on other days are ignored. todayList
        // gathers every occurrence scheduled on the start day, ended ones included.
        for (BinderEntry entry : list) {
            final UserBinder m = entry.getBinder();
            if (m == null) {
                continue;
            }

            // meets scheduled on the day this meet started
            if (DateUtil.isSameDay(meet.getMeetStartTime(), m.getScheduledStartTime())) {
                todayList.add(entry);
            }

            if (m.isMeetStarted()) {
                Log.d(TAG, "isMeetCanRestart meet ({}) is started ", m.getMeetTopic());
                return false;
            } else if (m.isMeetEnded()) {
                // only Ended
                endedList.add(entry);
            } else if (!DateUtil.isSameDay(meet.getMeetStartTime(), m.getScheduledStartTime())) {
                // other due day is not today, we only count today meets due time
                continue;
            } else {
                // this else branch means other meet which is not started and not ended
                Log.d(TAG, "isMeetCanRestart meet ({}) is scheduled ", m.getMeetTopic());
                return false;
            }
        }

        if (!endedList.isEmpty()) {
            // A meet started on an off-schedule day needs some occurrence scheduled on that day.
            if (!isTodayStartScheduleEnded && todayList.isEmpty()) {
                Log.d(TAG, "isMeetCanRestart no today's schedule time's meet ({})", meet.getMeetTopic());
                return false;
            } else {
                // on the meet which is already end, and the end is before the schedule start time, we don't show restart button
                if (meet.isRecurringMeet() && meet.getMeetEndTime() < meet.getScheduledStartTime() && isTodayStartScheduleEnded) {
                    Log.d(TAG, "isMeetCanRestart meet ({}) is ended before schedule start time", meet.getMeetTopic());
                    return false;
                }
            }
            // After the ascending sort the last entry has the latest active time. If two ended
            // occurrences were active at 09:00 and 14:00, only the 14:00 one can restart.
            Collections.sort(endedList, itemComparator);
            UserBinder last = endedList.get(endedList.size() - 1).getBinder();
            if (meet.equals(last)) {
                Log.d(TAG, "isMeetCanRestart meet ({}) is the last ended meet and show restart", meet.getMeetTopic());
                return true;
            }
        }

        return false;
    }

    private void refreshRestartList() {
        // Two passes are needed because each restart check reads the complete topic groups built
        // by the first pass.
        itemsByTopic.clear();
        for (final BinderEntry item : items) {
            final UserBinder meet = item.getBinder();
            if (meet == null) {
                continue;
            }
            String topic = meet.getMeetSessionKey();
            List<BinderEntry> list = itemsByTopic.get(topic);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(item);
            itemsByTopic.put(topic, list);
        }

        restartList.clear();
        for (final BinderEntry item : items) {
            final UserBinder meet = item.getBinder();
            if (meet == null) {
                continue;
            }
            if (isMeetRestartable(meet)) {
                restartList.add(meet);
            }
        }

        // Posted even when the list is empty, so subscribers can clear restart buttons.
        EventBus.getDefault().post(new ItemPayload(restartList, 212));
        Log.d(TAG, "handlerItemsMap mRestartList = {}", restartList);
    }

    /**
     * Passing false lets callers add several entries and notify once.
     */
    public void addItem(final BinderEntry item, final boolean isRefresh){
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
        if(isRefresh) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes today's placeholders. If no meet is dated today and the list is not empty, it adds a
     * fresh placeholder for today and resorts. The scan stops at the first meet found after a
     * removal, so placeholders later in the list stay.
     */
    public void removeEmptyToday() {
        if (items == null) {
            return;
        }
        Iterator<BinderEntry> iterator = items.iterator();
        boolean hasEmptyToday = false;
        boolean hasMeetToday = false;
        while (iterator.hasNext()) {
            BinderEntry entry = iterator.next();
            // Days are compared by their formatted labels, so entries match on CalendarDateUtil's
            // label rather than on exact time.
            if (!TextUtils.equals(CalendarDateUtil.formatDate(new Date().getTime()), CalendarDateUtil.formatDate(entry.getDate().getTime())))
                continue;
            if (entry.getBinder() == null) {
                iterator.remove();
                hasEmptyToday = true;
            } else {
                hasMeetToday = true;
                if (hasEmptyToday) {
                    break;
                }
            }
        }
        // An empty list stays empty instead of getting a lone placeholder. When a meet exists
        // today, nothing notifies the view.
        if (!hasMeetToday && !items.isEmpty()) {
            Date cDate = new Date();
            final String cLabel = CalendarDateUtil.formatDate(cDate.getTime());
            BinderEntry todayEntry = new BinderEntry(cDate, cLabel, null);
            items.add(todayEntry);
            sortItems();
        }
    }

    public BinderEntry getItemAt(int index) {
        if (items != null && index > -1 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    /**
     * Returns the first entry on the same day or after the date, and the last index when every
     * entry is earlier. With entries on Mon, Wed and Fri, Thu gives 2 and Sat also gives 2; an
     * empty list gives -1.
     */
    public int findPositionForDate(Date date) {
        if (items == null)
            return -1;
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            BinderEntry entry = items.get(i);
            if (TextUtils.equals(CalendarDateUtil.formatDate(date.getTime()), CalendarDateUtil.formatDate(entry.getDate().getTime()))) {
                position = i;
                break;
            } else {
                if (entry.getDate().getTime() <= date.getTime())
                    continue;
                position = i;
                break;
            }
        }
        return position == -1? items.size() - 1 : position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == 100) {
            // Only meet rows are bound, and their restart button state comes from the last
            // refresh.
            final BinderEntry entry = items.get(position);
            ((CalendarMeetViewHolder) holder).bind(entry, restartList.contains(entry.getBinder()));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 100){
            final View v = LayoutInflater.from(context).inflate(
                    R.layout.mx_meet_list_item, parent, false);
            return new CalendarMeetViewHolder(context, v, clickListener);
        } else {
            final View v = LayoutInflater.from(context).inflate(
                R.layout.mx_meet_list_item_empty, parent, false);
            return new EmptyViewHolder (v);
        }
    }

    /**
     * This does not notify. The index must lie between 0 and the list size, or ArrayList throws.
     */
    public void addItems(List<BinderEntry> meets, int index) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.addAll(index, meets);
    }

    /**
     * Matching uses UserBinder.equals, and placeholder entries are skipped.
     */
    public boolean containsBinder(UserBinder binder) {
        if (items != null && binder != null) {
            for (BinderEntry item : items) {
                final UserBinder meet = item.getBinder();
                if (meet == null) {
                    continue;
                }
                if (binder.equals(meet)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Returns the label of the removed entry's date when no other entry shares it, else ""
    public String removeBinder(UserBinder binder, boolean isRefresh) {
        // Counts entries per date label across the whole list, then removes the last matching
        // entry. If a day had two entries, removing one returns an empty string; if it had only
        // this one, that day's label is returned.
        String emptiedDate = "";
        if (binder == null) {
            return "";
        }
        if (items != null) {
            BinderEntry removeEntry = null;
            Map<String, Integer> hashMap = new HashMap<>();
            for (BinderEntry entry : items) {
                UserBinder _binder = entry.getBinder();
                final String label = CalendarDateUtil.formatDate(entry.getDate().getTime());
                int size = 0;
                if (hashMap.containsKey(label)) {
                    size = hashMap.get(label);
                }
                hashMap.put(label, ++size);
                if (_binder != null && _binder.equals(binder)) {
                    removeEntry = entry;
                }
            }
            if (removeEntry != null) {
                String date = CalendarDateUtil.formatDate(removeEntry.getDate().getTime());
                int size = hashMap.get(date);
                if (size <= 1) {
                    emptiedDate = date;
                }
                items.remove(removeEntry);
            }
        }
        // Notifies when asked even if nothing was removed, which also recomputes the restart list.
        if(isRefresh) {
            notifyDataSetChanged();
        }
        return emptiedDate;
    }

    /**
     * Placeholders alone count as empty.
     */
    public boolean isEmpty() {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == 100) {
                return false;
            }
        }
        return true;
    }

    /**
     * This notifies and so triggers a restart recomputation; items must not be null.
     */
    public void sortItems() {
        Collections.sort(items, itemComparator);
        notifyDataSetChanged();
    }

    // Moves the binder's entry to its active date; returns the old date label when no other entry shared it, else ""
    public String updateItemDate(final UserBinder binder, boolean isRefresh) {
        String emptiedDate = "";
        if (binder == null) {
            return "";
        }
        if (items != null) {
            BinderEntry updateItem = null;
            // The counts are taken against the old dates, so the returned label is the day the
            // entry is leaving.
            Map<String, Integer> hashMap = new HashMap<>();

            for (BinderEntry entry : items) {
                UserBinder _binder = entry.getBinder();
                final String label = CalendarDateUtil.formatDate(entry.getDate().getTime());
                int size = 0;
                if (hashMap.containsKey(label)) {
                    size = hashMap.get(label);
                }
                hashMap.put(label, ++size);
                if (_binder != null && _binder.equals(binder)) {
                    updateItem = entry;
                }
            }
            if (updateItem != null) {
                String date = CalendarDateUtil.formatDate(updateItem.getDate().getTime());
                int size = hashMap.get(date);
                if (size <= 1  ) {
                    emptiedDate = date;
                }

                // The label comes from the binder passed in, not from the stored entry's binder;
                // parsing it back keeps the entry's date and label in step.
                String updateDate = CalendarDateUtil.formatDate(BinderUtil2.getActiveTime(binder));
                updateItem.setDate(CalendarDateUtil.parseDate(updateDate));
                updateItem.setLabel(updateDate);
            }
        }
        if(isRefresh) {
            // Without a refresh the list keeps its old order and restart set.
            sortItems();
        }
        return emptiedDate;
    }

    @Override
    public int getItemCount() {
        return items != null? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        BinderEntry entry = getItemAt(position);
        // Positions out of range also report the placeholder type.
        return entry != null && entry.getBinder() != null? 100 : 101;
    }

    public boolean isRestartable(final UserBinder binder) {
        // Reflects the state at the last notifyDataSetChanged.
        return restartList.contains(binder);
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setItems(List<BinderEntry> list) {
        // Keeps the caller's list itself, so changes from either side are shared, and nothing is
        // notified.
        items = list;
    }
}
