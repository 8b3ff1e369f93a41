/*
 * RecyclerView adapter showing ContactItem rows followed by one load-more footer. updateDataChange
 * rebuilds the displayed list from pagedItems followed by sourceItems, which are filtered by
 * searchKeyword when search is enabled. When sourceItems is non-empty, the combined list is sorted
 * by name, and while loading more is on, the teams trailing it are dropped. Each rebuild is
 * reported to DataListener before a full redraw. Row taps go through SelectionListener: selectMode
 * 1 toggles checkboxes, 0 records one selected item and opens it, and any other mode only opens
 * it. setPagedItems, setSearchKeyword and setSearchEnabled do not rebuild, so call update() after
 * them.
 */
package contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.widget.ProgressBar;
import config.AppConfig;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import app.binder.model.TeamGroup;
import app.util.UserNameUtil;
import util.StringUtils;
import app.deeplink.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeopleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "wd.k";

    private Context context;
    private DataListener dataListener;
    private SelectionListener selectionListener;                // Item selection listener
    private String filterText;
    private boolean loadMoreEnabled;
    /**
     * 1 shows checkboxes for multi-select; 0 tracks a single selectedItem marked with a tick; the
     * default -1 only reports opened items.
     */
    private int selectMode = -1;
    private ContactItem selectedItem;                           // Current selected item
    /**
     * Always placed ahead of sourceItems in a rebuild and never filtered by the search keyword.
     */
    private List<ContactItem> pagedItems = new ArrayList<>();
    private List<ContactItem> displayItems = new ArrayList<>(); // Current display items in list
    private List<ContactItem> sourceItems = new ArrayList<>();  // Original items, do not modify directly, use setSourceItems(list) api
    private boolean searchEnabled = false;
    private String searchKeyword = "";
    private boolean loadMoreVisible = false;

    /**
     * The type values only separate the footer from contact rows.
     */
    private static final int VIEW_TYPE_NORMAL = 2;
    private static final int VIEW_TYPE_LOAD_MORE = 4;


    public PeopleListAdapter(Context context, DataListener dataListener) {
        this.context = context;
        this.dataListener = dataListener;
    }

    /**
     * Caching is on during the sort, so each row's name is looked up once rather than on every
     * comparison.
     */
    private void sortWithTeams(List<ContactItem> list) {
        Log.d(TAG, "sortWithTeams start");
        for (ContactItem item : list) {
            item.setNameCached(true);
        }
        Collections.sort(list, (o1, o2) -> compareByNameIgnoreCase(o1, o2));
        if (loadMoreEnabled) {
            // While more pages can be loaded, the teams at the end of the sorted list are dropped
            List<ContactItem> teamItems = new ArrayList<>();
            // Walks back from the end only while rows are teams. Example: sorted [Alice user, Bob
            // team, Carol user, Zed team, Zoo team] collects Zoo and Zed, stops at Carol, and
            // keeps Bob.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getEntity() instanceof TeamGroup) {
                    teamItems.add(list.get(i));
                } else {
                    break;
                }
            }
            // removeAll matches with ContactItem.equals, so every item with the same team id is
            // removed, not only the collected instances.
            // Caching is turned off before removal, so dropped items also pick up entity changes.
            for (ContactItem contactItem : list) {
                contactItem.setNameCached(false);
            }
            list.removeAll(teamItems);
        }
        // When loading more is off this is the only reset, so names read after sorting reflect
        // later entity changes.
        for (ContactItem contactItem : list) {
            contactItem.setNameCached(false);
        }
        Log.d(TAG, "sortWithTeams end");
    }

    /**
     * Copies into the existing list and does not rebuild the display.
     */
    public void setPagedItems(List<ContactItem> pagedItems) {
        this.pagedItems.clear();
        this.pagedItems.addAll(pagedItems);
    }

    public void setSourceItems(List<ContactItem> items) {
        this.sourceItems.clear();
        this.sourceItems.addAll(items);
        updateDataChange();
    }

    public void setLoadMoreVisible(boolean loadMoreVisible) {
        this.loadMoreVisible = loadMoreVisible;
        // Rebinds only the footer, which is always the last position.
        notifyItemChanged(getItemCount() - 1);
    }

    public void showLoadMore(boolean isLoadMore) {
        Log.d(TAG, "showLoadMore isLoadMore = {}", isLoadMore);
        // Rebuilds only on a change, because the flag controls both trailing-team removal and the
        // footer's progress bar.
        if (loadMoreEnabled != isLoadMore) {
            loadMoreEnabled = isLoadMore;
            updateDataChange();
        }
    }

    /**
     * When sourceItems is empty, pagedItems is shown in its own order without sorting or team
     * removal. displayItems is replaced by a new list, so references obtained earlier from
     * getDisplayItems stop tracking it, and rows added with addItem are dropped.
     */
    public void updateDataChange() {
        Log.d(TAG, "updateDataChange");
        List<ContactItem> result = new ArrayList<>();
        List<ContactItem> tmpList = new ArrayList<>(pagedItems);
        if (!sourceItems.isEmpty()) {
            if (!isSearchEnabled() || TextUtils.isEmpty(searchKeyword)) {
                tmpList.addAll(sourceItems);
            } else {
                for (ContactItem item : sourceItems) {
                    // Matches against getName, so users are searched by display name and teams by
                    // team name.
                    if (StringUtils.matches(item.getName(), searchKeyword)) {
                        tmpList.add(item);
                    }
                }
            }
            sortWithTeams(tmpList);
        }
        if (!tmpList.isEmpty()) {
            result.addAll(tmpList);
        }
        displayItems = result;
        if (dataListener != null) {
            dataListener.onListUpdated(displayItems);
        }

        notifyDataSetChanged();
    }

    /**
     * Both branches put the item first. It goes only into displayItems and is not reported to
     * DataListener.
     */
    public void addItem(ContactItem item) {
        if (displayItems.size() >= 1) {
            displayItems.add(0, item);
        } else {
            displayItems.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadMoreViewHolder) {
            LoadMoreViewHolder loadMoreViewHolder = (LoadMoreViewHolder) holder;
            // The progress bar follows loadMoreEnabled, and the spacer separately follows
            // loadMoreVisible.
            loadMoreViewHolder.progressBar.setVisibility(loadMoreEnabled ? View.VISIBLE : View.GONE);
            loadMoreViewHolder.emptySpace.setVisibility(loadMoreVisible ? View.VISIBLE : View.GONE);
            return;
        }
        ContactViewHolder viewHolder = (ContactViewHolder) holder;
        ContactItem item = displayItems.get(position);
        // Disabled rows are dimmed to 30% opacity, and both click handlers below ignore them.
        if (item.isEnabled()) {
            viewHolder.avatarView.setAlpha(1.0f);
            viewHolder.titleView.setAlpha(1.0f);
            viewHolder.subtitleView.setAlpha(1.0f);
        } else {
            viewHolder.avatarView.setAlpha(0.3f);
            viewHolder.titleView.setAlpha(0.3f);
            viewHolder.subtitleView.setAlpha(0.3f);
        }
        final boolean showSelection = selectMode == 1;
        viewHolder.checkBox.setVisibility(showSelection ? View.VISIBLE : View.GONE);
        if (showSelection) {
            viewHolder.checkBox.setChecked(item.isSelected());
            if (item.isSelected() && item.isEnabled()) {
                viewHolder.rootView.setBackgroundColor(MaterialColors.getColor(viewHolder.rootView, R.attr.colorSurfaceVariant));
            } else {
                viewHolder.rootView.setBackgroundColor(MaterialColors.getColor(viewHolder.rootView, R.attr.colorSurface));
            }
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isEnabled()) {
                        return;
                    }
                    if (selectionListener != null && !selectionListener.canSelectItem(item)) {
                        return;
                    }
                    // The limit only blocks selecting another item; deselecting is always allowed.
                    if (!item.isSelected() && selectionListener != null && selectionListener.isSelectionLimitReached()) {
                        return;
                    }
                    item.setSelected(!item.isSelected());
                    // Rebinds just this row so its checkbox and background reflect the new state.
                    notifyItemChanged(viewHolder.getBindingAdapterPosition());
                    // Both callbacks get the same item and state; the boolean returned by
                    // onSelectionChanged is ignored.
                    if (selectionListener != null) {
                        selectionListener.onItemSelectionChanged(item, item.isSelected());
                    }
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(item, item.isSelected());
                    }
                }
            });
        } else {
            // Uses ContactItem.equals, so any row wrapping the same user or team id as
            // selectedItem shows the tick. Background alpha 26 of 255 gives about a 10% primary
            // tint.
            boolean display = selectedItem != null && selectedItem.equals(item);
            viewHolder.tickView.setVisibility(display ? View.VISIBLE : View.GONE);
            if (display && item.isEnabled()) {
                viewHolder.rootView.setBackgroundColor(MaterialColors.getColor(viewHolder.rootView, R.attr.colorPrimary));
                viewHolder.rootView.getBackground().setAlpha(26);
            } else {
                viewHolder.rootView.setBackgroundColor(MaterialColors.getColor(viewHolder.rootView, R.attr.colorSurface));
            }
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isEnabled()) {
                        return;
                    }
                    if (selectionListener != null && !selectionListener.canSelectItem(item)) {
                        return;
                    }
                    // Only records the item; the tick and tint appear when rows are next bound.
                    if (selectMode == 0) {
                        selectedItem = item;
                    }
                    if (selectionListener != null) {
                        selectionListener.onItemOpened(item);
                    }
                }
            });
        }

        EntityBase entity = item.getEntity();
        if (entity instanceof UserBase) {
            UserBase userBase = ((UserBase) entity);
            viewHolder.titleView.setText(UserNameUtil.getNameOrEmail(userBase));
            viewHolder.externalIndicator.setVisibility(SessionUtils.isPendingMember(userBase) ? View.VISIBLE : View.GONE);
            boolean isPresenceEnabled = AppConfig.isPresenceEnabled();
            boolean isDeviceOffline = AppConfig.isDeviceOffline();
            // True only when presence is enabled, the device is not offline and the user is not
            // the owner.
            boolean isGrayed = isPresenceEnabled && !isDeviceOffline && !userBase.isOwner();
            CoverHelper.showUserCover(viewHolder.avatarView, userBase, isGrayed);
            viewHolder.subtitleView.setText(SessionUtils.getDisplayLabel(userBase));
        } else if (entity instanceof TeamGroup) {
            TeamGroup teamGroup = ((TeamGroup) entity);
            viewHolder.titleView.setText(teamGroup.getName());
            viewHolder.subtitleView.setText(context.getResources()
                    .getQuantityString(R.plurals.x_Members, teamGroup.getMemberCount(), teamGroup.getMemberCount()));
            viewHolder.externalIndicator.setVisibility(View.GONE);
            CoverHelper.showTeamInfo(viewHolder.avatarView, teamGroup);
        }

        // Reset on every bind because holders are recycled; onBindItem runs last so the listener
        // can override any of this.
        if (viewHolder.pendingStatusView != null) viewHolder.pendingStatusView.setVisibility(View.GONE);
        viewHolder.subtitleView.setVisibility(View.VISIBLE);
        viewHolder.checkBox.setEnabled(item.isEnabled());

        if (null != dataListener) {
            dataListener.onBindItem(viewHolder, item);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final int view_type = viewType;
        // Every type except the footer gets the contact row layout.
        switch (view_type) {
            case VIEW_TYPE_LOAD_MORE: {
                View v = LayoutInflater.from(context)
                        .inflate(R.layout.mep_contacts_load_more, parent, false);
                return new LoadMoreViewHolder(v);
            }
            default: {
                View v = LayoutInflater.from(context)
                        .inflate(R.layout.mep_people_list_item, parent, false);
                return new ContactViewHolder(v, dataListener);
            }
        }
    }

    public void appendItems(List<ContactItem> items, boolean sort) {
        pagedItems.addAll(items);
        if (sort) {
            // Sorts pagedItems alone, which is the order shown while sourceItems is empty;
            // otherwise the rebuild sorts the combined list again.
            Collections.sort(pagedItems, (o1, o2) -> compareByName(o1, o2));
        }
        updateDataChange();
    }

    /**
     * Does not rebuild; call update() to refresh the display.
     */
    public void clearPagedItems() {
        if (pagedItems != null) {
            pagedItems.clear();
        }
    }

    public void removeItems(List<ContactItem> items) {
        // removeAll matches by user or team id through ContactItem.equals, and only pagedItems is
        // affected.
        pagedItems.removeAll(items);
        updateDataChange();
    }

    private static int compareByName(ContactItem left, ContactItem right) {
        return left.getName().compareToIgnoreCase(right.getName());
    }

    private static int compareByNameIgnoreCase(ContactItem left, ContactItem right) {
        return left.getName().compareToIgnoreCase(right.getName());
    }

    /**
     * Only stores the value; the rebuild filters with searchKeyword, not this text.
     */
    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    public void setSearchKeyword(String keyword) {
        this.searchKeyword = keyword;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public void setSelectedItem(ContactItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    @Override
    public int getItemCount() {
        // One extra position for the footer only when there are rows. Example: 3 rows gives 4,
        // with the footer at position 3; no rows gives 0, so no footer.
        return displayItems.size() != 0 ? displayItems.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer, so positions 0 to size-1 index displayItems
        // directly.
        if (position == getItemCount() - 1) {
            return VIEW_TYPE_LOAD_MORE;
        }
        return VIEW_TYPE_NORMAL;
    }

    public void clearSourceItems() {
        // Does not rebuild; call update() or setSourceItems to refresh.
        sourceItems.clear();
    }

    public List<ContactItem> getDisplayItems() {
        // Returns the live list, which the next rebuild replaces.
        return displayItems;
    }

    public List<ContactItem> getSourceItems() {
        return sourceItems;
    }

    public boolean isEmpty() {
        return null == displayItems || displayItems.isEmpty();
    }

    public void update() {
        updateDataChange();
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        private View emptySpace;

        public LoadMoreViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.load_more_progress);
            emptySpace = itemView.findViewById(R.id.empty_space);
        }
    }

    /**
     * Views are looked up once per holder. pendingStatusView is null-checked when bound.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout rootView;
        ImageView externalIndicator;
        TextView titleView;
        TextView subtitleView;
        MXCoverView avatarView;
        CheckBox checkBox;
        ImageView pendingStatusView;
        androidx.appcompat.widget.AppCompatImageView tickView;
        ViewStub extraStub;
        final DataListener listener;

        public ContactViewHolder(View view, DataListener listener) {
            super(view);

            this.listener = listener;

            rootView = view.findViewById(R.id.rootview);
            externalIndicator = view.findViewById(R.id.external_indicator);
            titleView = view.findViewById(R.id.tv_title);
            subtitleView = view.findViewById(R.id.tv_subtitle);
            avatarView = view.findViewById(R.id.user_avatar);
            checkBox = view.findViewById(R.id.checkbox);
            pendingStatusView = view.findViewById(R.id.iv_status_pending);
            extraStub = view.findViewById(R.id.extra);
            tickView = itemView.findViewById(R.id.iv_tick);
        }
    }

    /**
     * canSelectItem gates taps in every mode; isSelectionLimitReached is asked only in mode 1, and
     * only before selecting an unselected item.
     */
    public interface SelectionListener {
        boolean canSelectItem(ContactItem item);

        boolean isSelectionLimitReached();

        boolean onSelectionChanged(Object item, boolean isSelected);

        void onItemOpened(ContactItem item);

        void onItemSelectionChanged(ContactItem item, boolean isSelected);
    }

    /**
     * onBindItem runs after the default binding of each contact row; onListUpdated runs after each
     * rebuild, before the redraw.
     */
    public interface DataListener {
        void onBindItem(ContactViewHolder viewHolder, ContactItem item);

        void onListUpdated(List<ContactItem> displayItems);
    }
}
