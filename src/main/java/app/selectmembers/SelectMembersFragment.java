/*
 * Shows a searchable list of a binder's members and lets the user pick some of them, starting from
 * the members passed in the arguments as already invited. onCreate reads the binder and the
 * invited members and sets up a SelectMembersPresenterImpl. onViewCreated builds the list and
 * attaches the presenter, which later pushes members through setListItems into MemberAdapter. Row
 * clicks go through toggleMemberSelection, which updates the shared selectedMembers list, the chip
 * layout in multi-select mode and the enabled state of the action item. Choosing the action item
 * posts the chosen members as contacts on the EventBus and closes the activity.
 */
package app.selectmembers;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.model.BoardUser;
import app.deeplink.SessionUtils;
import app.payload.ItemPayload;
import app.util.UserNameUtil;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserObjectVO;
import config.AppConfig;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import contacts.invite.ContactSelectCallbacks;

import org.greenrobot.eventbus.EventBus;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses tune behaviour through the protected hooks getSelectionMode, canDeselect, hasToolbar,
 * includesMyself, shouldFetchDetails and createPlaceholderMember. In selection mode 2 rows show
 * checkboxes and the chip layout is used, mode 1 is single select with a tick icon, and any other
 * value shows no selection marks.
 */
public class SelectMembersFragment extends PresenterFragment<SelectMembersPresenter> implements
    SelectMembersView, View.OnClickListener, ContactSelectCallbacks
{
    public static final String TAG = SelectMembersFragment.class.getSimpleName();
    protected MemberAdapter adapter;
    protected TextView emptyTitleView;
    protected MenuItem actionMenuItem;
    protected MenuItem searchMenuItem;
    protected MXNoDataView noDataView;
    private RecyclerView recyclerView;
    protected Toolbar toolbar;
    /**
     * Members currently chosen; seeded from the invited members in onCreate and compared against
     * them by isSelectionChanged. Membership tests use List.contains, so they rely on BoardUser
     * equality.
     */
    protected List<BoardUser> selectedMembers = new ArrayList<>();
    /**
     * searchActive is true while the search action view is expanded; searchQuery holds the text
     * typed since it last expanded or collapsed.
     */
    private String searchQuery = "";
    private boolean searchActive = false;
    private MXAddMemberLayout addMemberLayout;
    private Binder2 binderObject;

    /**
     * Caches the child views of one mep_people_list_item row.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {

        MXCoverView avatarView;
        ImageView externalIndicator;
        TextView titleView;
        TextView subtitleView;
        ImageView pendingIcon;
        ImageView tickIcon;
        CheckBox checkBox;

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            externalIndicator = itemView.findViewById(R.id.external_indicator);
            titleView = itemView.findViewById(R.id.tv_title);
            subtitleView = itemView.findViewById(R.id.tv_subtitle);
            avatarView = itemView.findViewById(R.id.user_avatar);
            pendingIcon = itemView.findViewById(R.id.iv_status_pending);
            tickIcon = itemView.findViewById(R.id.iv_tick);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }

    /**
     * Both expanding and collapsing the search clear the query, so a reopened search starts empty;
     * the list is then refiltered.
     */
    protected void setSearchActive(boolean active) {
        searchActive = active;
        searchQuery = "";
        showSearchView(active);
    }

    protected boolean hasToolbar() {
        return true;
    }

    class MemberAdapter extends RecyclerView.Adapter<MemberViewHolder> {
        /**
         * allMembers is the full list from the presenter, held by reference and not copied;
         * displayedMembers is the subset the RecyclerView shows.
         */
        private List<BoardUser> displayedMembers = new ArrayList<>();
        private List<BoardUser> allMembers = new ArrayList<>();

        /**
         * Rebuilds displayedMembers from allMembers according to the search state, then redraws
         * every row.
         */
        private void filterMembers() {
            if(searchActive) {
                // A member matches when the query is a case-insensitive substring of the group
                // display name, display email, email or phone number; for example the query "AN"
                // matches a member named "Joanna".
                if(!TextUtils.isEmpty(searchQuery)) {
                    displayedMembers.clear();
                    for(var item: allMembers) {
                        if(UserNameUtil.getGroupDisplayName(item).toLowerCase().contains(searchQuery.toLowerCase()) ||
                            (!TextUtils.isEmpty(item.getDisplayEmail()) && item.getDisplayEmail().toLowerCase().contains(searchQuery.toLowerCase())) ||
                            (!TextUtils.isEmpty(item.getEmail()) && item.getEmail().toLowerCase().contains(searchQuery.toLowerCase())) ||
                            (!TextUtils.isEmpty(item.getPhoneNumber()) && item.getPhoneNumber().toLowerCase().contains(searchQuery.toLowerCase()))) {
                            displayedMembers.add(item);
                        }
                    }

                    updateEmptyView();
                } else {
                    // Search is open but nothing is typed: both the list and the empty view are
                    // hidden and displayedMembers keeps its previous contents, so the screen stays
                    // blank until a query is entered.
                    recyclerView.setVisibility(View.GONE);
                    if (noDataView != null)
                        noDataView.setVisibility(View.GONE);
                }
            } else {
                // Without search every member is shown, in the order the presenter delivered them.
                displayedMembers.clear();
                displayedMembers.addAll(allMembers);
                updateEmptyView();
            }
            notifyDataSetChanged();
        }

        private void onItemClicked(View view) {
            var item = (BoardUser) view.getTag();
            toggleMemberSelection(item);
        }

        @Override
        public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
            BoardUser item = displayedMembers.get(position);
            holder.titleView.setText(UserNameUtil.getDisplayNameForGroup(item, binderObject));
            holder.subtitleView.setVisibility(View.VISIBLE);
            // A member with neither an object id nor an id, such as one from
            // createPlaceholderMember, gets no subtitle and never shows presence on its avatar.
            if (!TextUtils.isEmpty(item.getObjectId()) || !TextUtils.isEmpty(item.getId())) {
                // Presence is drawn only when the feature is on, not restricted, and available for
                // this user.
                boolean showAvatar = AppConfig.isPresenceEnabled() && !AppConfig.isPresenceRestricted() && !item.isPresenceUnavailable();
                CoverHelper.showUserCover(holder.avatarView, item, showAvatar);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
                CoverHelper.showUserCover(holder.avatarView, item, false);
            }

            holder.subtitleView.setText(SessionUtils.getSubtitle(item));
            var isExternal = SessionUtils.isExternalUser(item);
            holder.externalIndicator.setVisibility(isExternal ? View.VISIBLE : View.GONE);
            holder.pendingIcon.setVisibility(View.GONE);
            // Mode 2 shows a checkbox ticked for selected members, mode 1 shows a tick icon on the
            // selected member, and other modes show neither.
            int mode = getSelectionMode();
            switch (mode) {
                case 2:
                    holder.checkBox.setVisibility(
                            (mode == 2) ? View.VISIBLE : View.GONE);
                    holder.checkBox.setChecked(selectedMembers.contains(item));
                    break;
                case 1:
                    holder.checkBox.setVisibility(View.GONE);
                    holder.tickIcon.setVisibility(
                            selectedMembers.contains(item) ? View.VISIBLE : View.GONE);
                    break;
                default:
                    holder.checkBox.setVisibility(View.GONE);
                    holder.tickIcon.setVisibility(View.GONE);
                    break;
            }

            // Selected rows are highlighted with the theme's surface-variant color in every mode;
            // the transparent branch is needed because rows are recycled.
            if (selectedMembers.contains(item)) {
                holder.itemView.setBackgroundColor(
                        MaterialColors.getColor(holder.itemView, R.attr.colorSurfaceVariant));
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            // The tag carries the bound member so the shared click handler can find it without the
            // adapter position.
            holder.itemView.setTag(item);
            holder.itemView.setOnClickListener(view -> onItemClicked(view));
        }

        @NonNull
        @Override
        public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            var inflater = LayoutInflater.from(getActivity());
            var view = inflater.inflate(R.layout.mep_people_list_item, parent, false);
            return new MemberViewHolder(view);
        }

        public void setMembers(List<BoardUser> users) {
            // Keeps the given list by reference; every later filterMembers call reads from it.
            allMembers = users;

            filterMembers();
        }

        @Override
        public int getItemCount() {
            return displayedMembers.size();
        }

        public List<BoardUser> getDisplayedMembers() {
            return displayedMembers;
        }
    }

    /**
     * The action item is enabled only while the selection differs from the invited members.
     */
    private void updateActionMenu() {
        if(actionMenuItem != null) {
            actionMenuItem.setEnabled(isSelectionChanged());
        }
    }

    /**
     * Asks the presenter for the presence of only the rows on screen; it runs after each list
     * update and whenever scrolling stops.
     */
    private void queryVisiblePresence() {
        if (adapter == null || recyclerView == null) return;
        int firstVisible = -1, lastVisible = -1;
        RecyclerView.LayoutManager lm  = recyclerView.getLayoutManager();
        // Other layout managers leave both positions at -1, which ends in the hideProgress branch.
        if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager manager = (LinearLayoutManager) lm;
            firstVisible = manager.findFirstVisibleItemPosition();
            lastVisible = manager.findLastVisibleItemPosition();
        }

        var group = adapter.getDisplayedMembers();
        // findFirstVisibleItemPosition returns -1 when nothing is visible; clamping to 0 keeps
        // subList valid.
        if (firstVisible < 0) firstVisible = 0;
        // only the rows currently on screen are queried
        if((lastVisible+1) > 0 && (lastVisible+1) <= group.size()) {
            // Example: with rows 3 to 9 visible and 20 rows displayed, lastVisible + 1 is 10,
            // which lies in 1..20, so subList(3, 10) sends 7 members. No visible rows, or a last
            // position past the list end, skip the query.
            Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstVisible, lastVisible + 1);
            var list = group.subList(firstVisible, lastVisible + 1);

            if (presenter != null) {
                presenter.queryPresence(list);
            }
        } else {
            // There is nothing to query, so any progress shown is cleared here.
            hideProgress();
        }
    }

    /**
     * Overridable; this one value drives row binding, toggleMemberSelection and whether
     * onViewCreated wires up the chip layout.
     */
    protected int getSelectionMode() {
        return 2;
    }

    /**
     * When false, single-select mode keeps a tapped selected member selected instead of clearing
     * it, and canAddMember always returns false.
     */
    protected boolean canDeselect() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied to the host activity, not only to this fragment.
        getActivity().setTheme(R.style.MepMainTheme);

        // The binder arrives as a Parceler-wrapped BinderObjectVO; any other payload leaves
        // binderObject null.
        Object param = getArguments().getParcelable("BinderObjectVO");
        param = Parcels.unwrap((Parcelable) param);
        if (param instanceof BinderObjectVO) {
            binderObject = ((BinderObjectVO)param).toBinderObject();
        }

        // The initial selection equals the invited members, so isSelectionChanged starts out
        // false.
        selectedMembers.clear();
        selectedMembers.addAll(getInvitedMembers());

        // setData must run before attachView in onViewCreated, because attachView registers with
        // the presence manager that setData looks up.
        presenter = new SelectMembersPresenterImpl();
        if (getArguments() != null) {
            // Bots are excluded unless the caller passes false under this key.
            presenter.setExcludeBots(getArguments().getBoolean("arg_contacts_exclude_bots", true));
        }
        presenter.setData(binderObject);
        presenter.setFetchDetails(shouldFetchDetails());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_channels, menu);
        searchMenuItem = menu.findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // The search field is shown already expanded, with its magnifier icon and plate background
        // removed.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView searchIcon = searchView.findViewById(R.id.search_mag_icon);
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);
        final View plateView = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (plateView != null) {
            plateView.setBackground(null);
        }

        searchView.setQueryHint(getString(R.string.Search));
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Each keystroke refilters the full member list; submitting does nothing
                        // extra.
                        searchQuery = newText;
                        refreshSearchFilter();
                        return true;
                    }
                });
        searchMenuItem.setChecked(true);
        searchMenuItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Expanding and collapsing flip searchActive and clear the query through
                        // setSearchActive.
                        setSearchActive(true);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        setSearchActive(false);
                        return true;
                    }
                });

        actionMenuItem = menu.findItem(R.id.menu_item_action);
        // The enabled state is set here as well as in updateActionMenu, since the menu may be
        // created after the selection has already changed.
        actionMenuItem.setEnabled(isSelectionChanged());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up navigation behaves like the back key.
        if (itemId == android.R.id.home) {
            if(getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        } else if (itemId == R.id.menu_item_action && isSelectionChanged()) {
            List<ContactInfo> contactList = new ArrayList<>();
            if (selectedMembers != null && !selectedMembers.isEmpty()) {
                for (BoardUser entity : selectedMembers) {
                    ContactInfo<UserBase> contact = ContactInfo.fromUserObject(entity);

                    contactList.add(contact);
                }
            }

            // The chosen members travel to the caller as an ItemPayload on the default EventBus
            // before the activity closes; the list is empty when every invited member was
            // deselected.
            ItemPayload itemPayload = new ItemPayload(contactList, 208);
            EventBus.getDefault().post(itemPayload);
            getActivity().finish();
        }
        // Also reached after the action item has been handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when deselection is allowed and the member is not yet chosen; with the default
     * canDeselect it is always false.
     */
    protected boolean canAddMember(BoardUser member) {
        return canDeselect() && !selectedMembers.contains(member);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The options menu is turned on only when the activity installs the inflated toolbar and
        // gets a support action bar back.
        if(hasToolbar()) {
            ViewStub toolbarViewStub = view.findViewById(R.id.toolbar_stub);

            toolbarViewStub.setLayoutResource(R.layout.partial_select_members_app_bar);
            toolbarViewStub.inflate();

            toolbar = view.findViewById(R.id.toolbar);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if(activity != null) {
                activity.setSupportActionBar(toolbar);
                var actionBar = activity.getSupportActionBar();
                if(actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    setHasOptionsMenu(true);
                }
            }
        }
        addMemberLayout = view.findViewById(R.id.rv_added_members);
        addMemberLayout.setOnContactsListener(new MXAddMemberLayout.OnContactsListener() {
            @Override
            public void onContactsChanged() {
            }
        });
        // In multi-select mode the chip layout gets this fragment as its controller and is seeded
        // with one selected chip per pre-selected member.
        if(getSelectionMode() == 2) {
            addMemberLayout.setContactListController(this);
            if(selectedMembers != null && !selectedMembers.isEmpty()) {
                for (BoardUser entity : selectedMembers) {
                    ContactInfo<UserBase> contact = ContactInfo.fromUserObject(entity);
                    contact.setSelected(true);
                    addMemberLayout.handleContactClick(contact);
                }
            }
        }
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new MemberAdapter();
        recyclerView.setAdapter(adapter);


        noDataView = view.findViewById(R.id.no_data_view);
        emptyTitleView = view.findViewById(R.id.tv_empty_title);
        updateActionMenu();

        // Presence is fetched again each time scrolling settles, for the rows then on screen.
        recyclerView.addOnScrollListener(
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        queryVisiblePresence();
                    }
                }
            });

        // Attached last, because presenter callbacks call setListItems, which needs the adapter
        // and recyclerView to exist.
        presenter.attachView(this);
    }

    /**
     * Builds a fresh list on every call from the extra_invited_members argument, so each
     * comparison runs against newly created BoardUser objects.
     */
    private List<BoardUser> getInvitedMembers() {
        List<BoardUser> memberList = new ArrayList<>();
        List<?> emailMemberParcel = null;
        if (getArguments().containsKey("extra_invited_members")) {
            List<?> unwrapped = Parcels.unwrap(getArguments().getParcelable("extra_invited_members"));
            if (unwrapped != null) {
                emailMemberParcel = new ArrayList<Object>(unwrapped);
            }
        }

        if (emailMemberParcel != null && !emailMemberParcel.isEmpty()) {
            for (var it = emailMemberParcel.iterator(); it.hasNext(); ) {
                var item = it.next();
                // Entries that are not UserObjectVO are skipped.
                if (item instanceof UserObjectVO) {
                    var object = ((UserObjectVO) item).toUserObject();

                    // A user with no ids is replaced by createPlaceholderMember, which returns
                    // null by default, so such users are dropped unless a subclass supplies a
                    // member.
                    if(TextUtils.isEmpty(object.getObjectId()) && TextUtils.isEmpty(object.getId())) {
                        BoardUser member = createPlaceholderMember();
                        if(member != null) {
                            memberList.add(member);
                        }
                    } else {
                        // Only the object id and the id are copied into the new member.
                        var entity = new BoardUser();
                        entity.setObjectId(object.getObjectId());
                        entity.setId(object.getId());
                        memberList.add(entity);
                    }
                }

                // every entry is taken out of the local copy as it is read
                it.remove();
            }
        }

        return memberList;
    }

    protected boolean shouldFetchDetails() {
        return false;
    }

    protected BoardUser createPlaceholderMember() {
        return null;
    }

    @Override
    public void setListItems(List<BoardUser> list) {
        // Removes the signed-in user from the presenter's list in place unless includesMyself
        // allows it; the default keeps that user.
        if(list != null) {
            list.removeIf(it -> it.isMyself() && !includesMyself());
        }
        adapter.setMembers(list);
        // Posted so that presence is queried after the RecyclerView has laid out the new rows and
        // visible positions are known.
        recyclerView.post(() -> onListUpdated());
    }

    protected boolean includesMyself() {
        return true;
    }

    @Override
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows noDataView instead of the list when the adapter has zero rows; with no adapter yet,
     * the list stays visible.
     */
    protected void updateEmptyView() {
        if(adapter != null && adapter.getItemCount() == 0) {
            // Display no data view
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // Hide no data view
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void onListUpdated() {
        queryVisiblePresence();
    }

    private void refreshSearchFilter() {
        adapter.filterMembers();
    }

    /**
     * Changed means a different count, or a selected member not found among the invited ones.
     * Example: invited A and B with selected A and C gives equal sizes but C is missing, so true;
     * selected B and A gives false, since order is ignored.
     */
    protected boolean isSelectionChanged() {
        List<BoardUser> invitedMembers = getInvitedMembers();
        if(invitedMembers.size() != selectedMembers.size()) {
            return true;
        } else {
            for(BoardUser member: selectedMembers) {
                if(invitedMembers.contains(member)) {
                    continue;
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void setSelectionEnabled(boolean enabled) {

    }

    /**
     * Mode 1 replaces the selection with the tapped member and removes it only when it is already
     * selected and canDeselect allows. Mode 2 toggles membership and mirrors the change into the
     * chip layout. Other modes change nothing.
     */
    protected void toggleMemberSelection(BoardUser member) {
        switch (getSelectionMode()) {
            case 1: {
                if (!selectedMembers.contains(member) || !canDeselect()) {
                    selectedMembers.clear();
                    selectedMembers.add(member);
                } else {
                    selectedMembers.remove(member);
                }
                adapter.notifyDataSetChanged();
                updateActionMenu();
                break;
            }

            case 2: {
                // The ContactInfo's selected flag tells handleContactClick whether to add or drop
                // the chip.
                ContactInfo<UserBase> contactInfo = ContactInfo.fromUserObject(member);

                if (selectedMembers.contains(member)) {
                    selectedMembers.remove(member);
                    contactInfo.setSelected(false);
                } else {
                    selectedMembers.add(member);
                    contactInfo.setSelected(true);
                }
                addMemberLayout.handleContactClick(contactInfo);
                adapter.notifyDataSetChanged();
                updateActionMenu();
                break;
            }
        }
    }

    /**
     * Drops the member carried by the contact, so the row's checkbox and highlight clear on the
     * next redraw.
     */
    @Override
    public void removeContact(ContactInfo info) {
        var obj = info.getItem();
        selectedMembers.remove(obj);
        adapter.notifyDataSetChanged();
        updateActionMenu();
    }

    @Override
    public void addEmailContact(String email) {

    }

    @Override
    public void addPhoneContact(String phone) {

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is also stored in mRootView, a field of the base class.
        return mRootView = inflater.inflate(R.layout.fragment_select_members, container, false);
    }

    public void showSearchView(boolean show) {
        Log.i(TAG, "showSearchView show={}", show);
        // Returns without refiltering when detached from an activity.
        if (getActivity() == null) {
            return;
        }
        refreshSearchFilter();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void setListener(Listener listener) {

    }

    @Override
    public List<ContactInfo> getSelectedContacts() {
        return null;
    }
}
