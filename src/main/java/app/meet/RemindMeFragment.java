/*
 * Lets the user pick when to be reminded, from a fixed ascending list of offsets or none, and
 * returns the choice to the calling activity. onCreate reads the current offset from the
 * arguments. onViewCreated builds the list, inserts that offset if it is missing and marks it
 * selected. Row clicks and the none row change selectedIndex, where -1 means none. Back or the
 * home button ends the activity with RESULT_OK and the chosen offset under "remind_me_offset", or
 * -1 for none.
 */
package app.meet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepsdk.R;

import app.deeplink.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

public class RemindMeFragment extends BaseFragment implements View.OnClickListener, BaseActivity2.BackPressInterceptor {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ReminderAdapter adapter;
    private List<Long> reminderOffsets = new ArrayList<>();
    /**
     * Index into reminderOffsets of the checked row, or -1 when none is checked; the none row's
     * check mark is driven separately through noneCheck.
     */
    private int selectedIndex = 0;
    private ImageView noneCheck;
    /**
     * Stays 0 when the argument is missing, which equals the first list entry and selects it.
     */
    private long initialOffset = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_remind_me, container, false);
        return mRootView;
    }

    /**
     * Only the none row uses this listener: it clears the list selection and shows the none check
     * mark.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_type_none) {
            selectedIndex = -1;
            adapter.notifyDataSetChanged();
            noneCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("remind_me_offset")) {
                initialOffset =
                        getArguments().getLong("remind_me_offset", 0l);
            }
        }
    }

    /**
     * The home button returns the result and finishes the activity; the item is still passed on to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            returnResult();
            break;
        default:
            Log.w("RemindMeFragment", "onOptionsItemSelected: unknown id!");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gives -1 for none, otherwise the offset at the selected row.
     */
    private long getSelectedOffset() {
        if (selectedIndex == -1) {
            // none was selected
            return -1;
        } else {
            return reminderOffsets.get(selectedIndex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getBaseActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        view.findViewById(R.id.layout_type_none).setOnClickListener(this);
        noneCheck = view.findViewById(R.id.iv_check_none);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        // init data
        reminderOffsets.add(0L);
        reminderOffsets.add(300000L);
        reminderOffsets.add(600000L);
        reminderOffsets.add(900000L);
        reminderOffsets.add(1800000L);
        reminderOffsets.add(2700000L);
        reminderOffsets.add(3600000L);
        reminderOffsets.add(7200000L);
        reminderOffsets.add(10800000L);
        reminderOffsets.add(21600000L);
        reminderOffsets.add(43200000L);
        reminderOffsets.add(86400000L);
        reminderOffsets.add(172800000L);
        reminderOffsets.add(259200000L);
        reminderOffsets.add(604800000L);
        reminderOffsets.add(1209600000L);
        reminderOffsets.add(2592000000L);

        // Because the list is ascending, the first entry larger than the given offset is where it
        // belongs: for 400000 the loop passes 0 and 300000, reaches 600000 at index 2, inserts
        // 400000 there and selects index 2. A value equal to an entry just selects that entry.
        if (initialOffset != -1) {
            // remind me offset was specified
            for (int i = 0; i < reminderOffsets.size(); i++) {
                long offset = reminderOffsets.get(i);
                if (initialOffset == offset) {
                    selectedIndex = i;
                    break;
                } else if (offset > initialOffset) {
                    // insert it in order
                    selectedIndex = i;
                    reminderOffsets.add(i, initialOffset);
                    break;
                }
            }
        } else {
            // none is selected
            selectedIndex = -1;
            noneCheck.setVisibility(View.VISIBLE);
        }

        // The adapter is created only after the list and selection are final, so its first bind
        // shows the right check mark.
        adapter = new ReminderAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean handleBackPress() {
        returnResult();
        return true;
    }

    /**
     * getBaseActivity must be non-null here, as both calls use it unchecked.
     */
    private void returnResult() {
        Intent data = new Intent();
        final long offset = getSelectedOffset();
        Log.i("RemindMeFragment", "onOptionsItemSelected: selected reminder <" + offset + ">");
        data.putExtra("remind_me_offset", offset);
        getBaseActivity().setResult(Activity.RESULT_OK, data);
        getBaseActivity().finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Binds straight to the fragment's reminderOffsets and selectedIndex, so any change to them
     * needs notifyDataSetChanged.
     */
    class ReminderAdapter extends RecyclerView.Adapter<ReminderViewHolder> {
        @Override
        public void onBindViewHolder(@NonNull ReminderViewHolder holder, int position) {
            long offset = reminderOffsets.get(position);
            holder.label.setText(DateTimeUtil.getReminderLabel(getResources(), offset));
            boolean isSelected = (selectedIndex == position);

            holder.checkMark.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            // The last row hides its divider.
            holder.divider.setVisibility(
                    reminderOffsets.size() - 1 == position ? View.GONE : View.VISIBLE);
            holder.itemView.setTag(position);
            // A click moves the selection to this row's tagged position, redraws all rows so only
            // one check mark shows, and hides the none check mark.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    selectedIndex = index;
                    RemindMeFragment.ReminderAdapter.this.notifyDataSetChanged();
                    noneCheck.setVisibility(View.GONE);
                }
            });
        }

        @NonNull
        @Override
        public ReminderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_remind_me, parent, false);
            return new ReminderViewHolder(view);
        }

        @Override
        public int getItemCount() { return reminderOffsets.size();}
    }

    class ReminderViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private ImageView checkMark;
        private View divider;

        public ReminderViewHolder(@NonNull View itemView) {
            super(itemView);
            this.label = (TextView) itemView.findViewById(R.id.tv_type);
            this.checkMark = (ImageView) itemView.findViewById(R.id.iv_check);
            this.divider = itemView.findViewById(R.id.view_divide_line);
        }
    }
}
