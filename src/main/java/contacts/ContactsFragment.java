/*
 * Shows contacts (user rows and team rows) in a RecyclerView, with browsing, debounced keyword
 * search, a filter screen and invite buttons. onCreate reads the arguments into contactType and
 * openFrom and creates the ContactListController, which lives until onDestroy. onCreateViewLazy
 * builds the views and the adapter, attaches this fragment as the controller's view, and then
 * calls reload. The controller answers through the TeamMembersView callbacks (setListItems,
 * onMembersLoaded, onTeamsLoaded, onPresenceChanged, setRefreshing), and each of them feeds the
 * adapter. contactType is a bit mask: bit 1 selects the INTERNAL member scope, bit 2 the EXTERNAL
 * scope and bit 4 the team list, so 7 means all three.
 */
package contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Observable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseDialogFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import config.AppConfig;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import app.binder.model.TeamGroup;

import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;

import app.config2.ConfigManager;

import app.deeplink.AppUiUtils;
import app.deeplink.SsoHelper;

import app.util.UrlUtils;

import app.board.SessionManager;

import core.AppContext;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class ContactsFragment extends BaseDialogFragment implements PeopleListAdapter.SelectionListener,
        TeamMembersView, View.OnClickListener, PeopleListAdapter.DataListener {

    private static final String TAG = "ContactsFragment";

    /**
     * The message "what" code for the search debounce. onSearchTextChanged removes any pending
     * message with this code before queuing a new one, so only the latest keyword is searched.
     */
    private static final int SEARCH_INDEX = 200;

    private View progressBar;
    private TextView filterText;
    private TextView filterCountText;
    private TextView resultCountText;
    private ConstraintLayout filterLayout;

    public PeopleListAdapter adapter;
    protected MXNoDataView noDataView;
    protected TextView inviteClientText;
    protected TextView inviteInternalText;
    protected TextView emptyTitleText;
    private TextView inviteText;
    protected View searchEmptyLayout;
    protected TextView emailText;
    private View searchEmailLayout;
    protected TextView subtitleText;
    protected TeamListView presenter;
    protected RecyclerView recyclerView;
    protected View filterContainer;

    /**
     * True while the search UI is shown. It is set only in showSearchView, sends scroll paging to
     * loadSearchNextPage, and gates the email-invite row.
     */
    protected boolean searchMode;

    /**
     * Wall-clock time in milliseconds of the last reload that was accepted. Zero turns off the 5
     * second throttle, which is why showSearchView and onActivityResult reset it before reloading.
     */
    private long lastReloadTime = 0;

    /**
     * Contact bit mask, default 7. onCreate overwrites it with the "contact_type" argument, which
     * becomes 0 when the arguments lack that key. A filter result also replaces it, so with no
     * bits set, reload fetches nothing.
     */
    protected int contactType = 7;

    /**
     * Last trimmed search text. When it is empty, searchByKeyword returns without searching.
     */
    private String keyword = "";
    /**
     * True while the list is not idle. It suppresses the full redraw in onMembersChanged.
     */
    private boolean scrolling = false;
    protected boolean includeInactive = false;
    protected boolean includeUnverified = true;
    /**
     * Mirrors the last setRefreshing value. A next page is requested at the end of the list only
     * while it is true.
     */
    private boolean loadMoreEnabled = true;
    /**
     * Filter value chosen on the filter screen. It drives the filter chip and the no-data text,
     * and 7 means no filter.
     */
    private int contactFilterType = 7;
    /**
     * Value of "arg_open_from". It is passed to the adapter as filter text, and "open_from_social"
     * picks the no-data text.
     */
    private String openFrom;
    /**
     * Cache of team rows built by onTeamsLoaded and reused by loadTeamList. It survives reloads
     * because only the adapter lists are cleared.
     */
    private List<ContactItem> teamList = new ArrayList<>();
    /**
     * Set from the filter result. It is passed to search and showLoading, and it blocks
     * onMemberAdded when contactType is exactly 2.
     */
    private boolean availableClientOnly = false;

    /**
     * Computed in onCreate from AppConfig. Here it is only forwarded to the filter screen.
     */
    private boolean presenceEnabled = true;

    /**
     * Returns 0 when there are no arguments or no "invite_type" key, so 0 never matches any of the
     * excluded invite types.
     */
    private int getInviteType() {
        return getArguments() == null ? 0 : getArguments().getInt("invite_type", 0);
    }

    private boolean isInviteType24() {
        return getArguments() != null && getArguments().containsKey("invite_type") && getArguments().getInt("invite_type", 0) == 24;
    }

    private boolean isFromDirectConversation() {
        if (getArguments() != null) {
            return getArguments().getBoolean("is_from_direct_conversation", false);
        }
        return false;
    }

    private boolean isInviteType21() {
        return getArguments() != null && getArguments().containsKey("invite_type") && getArguments().getInt("invite_type", 0) == 21;
    }

    private boolean isPrivateMeetingEnabled() {
        return null != getArguments() ? getArguments().getBoolean("invite_enable_private_meeting", false) : false;
    }

    private boolean isCreateEdit() {
        Bundle bundle = getArguments();
        return bundle == null ? false : bundle.getBoolean("is_create_edit", false);
    }

    /**
     * Shows the no-data view only when an adapter exists and has no items; in every other case the
     * list is shown. The search-empty layout is hidden in both branches. The adapter observer,
     * setRefreshing and setListItems all call this method.
     */
    protected void updateEmptyView() {
        if (adapter != null && adapter.getItemCount() == 0) {
            searchEmptyLayout.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            searchEmptyLayout.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses the cached team rows as the adapter's source items when there are any. With an empty
     * cache it hands off to presenter.showNoTeams instead.
     */
    private void loadTeamList() {
        if (teamList.isEmpty()) {
            Log.d(TAG, "loadTeamList from server");
            presenter.showNoTeams();
        } else {
            Log.d(TAG, "loadTeamList set local");
            if (adapter != null) {
                adapter.setSourceItems(teamList);
            }
        }
    }

    /**
     * Asks the controller for presence only for users in the visible range, so the rows off screen
     * are not queried. It runs when scrolling stops and after setListItems.
     */
    private void queryPresence() {
        if (adapter == null || recyclerView == null || !recyclerView.isShown()) {
            Log.d(TAG, "queryPresence mRecyclerView.isShown() = {}", recyclerView.isShown());
            return;
        }
        LinearLayoutManager linearLayoutManager = null;
        int firstPos = -1;
        int lastPos = -1;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            linearLayoutManager = (LinearLayoutManager) layoutManager;
            firstPos = linearLayoutManager.findFirstVisibleItemPosition();
            lastPos = linearLayoutManager.findLastVisibleItemPosition();
        }
        // The display items can include team rows, and only the UserBase entities among them are
        // forwarded.
        List<ContactItem> sourceList = adapter.getDisplayItems();
        if (firstPos < 0) {
            firstPos = 0;
        }
        // subList throws if the end exceeds the list size, so the range is checked first. A
        // lastPos of -1 means nothing is visible, and no presence is queried.
        // The last position may be the load-more footer, one past the last item.
        if (lastPos >= 0 && firstPos < sourceList.size()) {
            Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos);
            // Example: with 30 display items and positions 25 to 30 visible, where 30 is the
            // footer, the end becomes min(31, 30) = 30 and the call is subList(25, 30).
            List<ContactItem> subList = sourceList.subList(firstPos, Math.min(lastPos + 1, sourceList.size()));
            ArrayList<UserBase> userList = new ArrayList<UserBase>();
            for (ContactItem contactItem : subList) {
                EntityBase entity = contactItem.getEntity();
                if (entity instanceof UserBase) {
                    userList.add((UserBase) entity);
                }
            }

            if (presenter != null) {
                presenter.queryPresence(userList);
            }
        }
    }

    /**
     * Sets the keyword on the adapter, then picks the member scope from the bit mask. Example:
     * contactType 5 (bits 1 and 4) keeps the team rows, clears the paged users and searches
     * INTERNAL remotely. contactType 4 has no user bits, so nothing is sent remotely and only the
     * adapter is refreshed. Results arrive through setListItems.
     */
    private void searchByKeyword() {
        Log.i(TAG, "searchByKeyword keyword = " + keyword);
        if (null == presenter || TextUtils.isEmpty(keyword)) {
            return;
        }
        if (adapter != null) {
            adapter.setSearchKeyword(keyword);
        }
        boolean shouldSearchRemote = true;
        MemberScope memberScope = MemberScope.ALL;

        // With 7 neither list is cleared here and the scope stays ALL.
        if (contactType != 7) {
            // When the team bit is set, the team source rows stay and only the paged user rows go.
            // Otherwise the source rows are cleared and the paged rows are left for the new search
            // to replace.
            if ((contactType & 4) != 0) {
                if (adapter != null) {
                    adapter.clearPagedItems();
                }
            } else {
                if (adapter != null) {
                    adapter.clearSourceItems();
                }
            }
            if ((contactType & 1) != 0
                    && (contactType & 2) == 0) {
                memberScope = MemberScope.INTERNAL;
            } else if ((contactType & 1) == 0
                    && (contactType & 2) != 0) {
                memberScope = MemberScope.EXTERNAL;
            } else if ((contactType & 1) != 0
                    && (contactType & 2) != 0) {
                memberScope = MemberScope.ALL;
            } else {
                // No user bits are set (team bit only, or 0), so nothing is sent to the server and
                // the adapter re-renders with the keyword already set on it.
                shouldSearchRemote = false;
            }
        }

        if (shouldSearchRemote) {
            presenter.search(keyword, includeInactive, includeUnverified, memberScope, availableClientOnly);
        } else if (adapter != null) {
            adapter.update();
        }

    }

    /**
     * setListItems posts this method to the RecyclerView, so it runs later on the main thread,
     * after the new items have been handed to the adapter.
     */
    private void refreshVisibleItems() {
        queryPresence();
    }

    private void openUserProfile(UserBase user) {
        if (user != null) {
            Activity activity = getHostActivity();
            Intent intent = ProfileDetailsActivity.createIntent(activity, user);
            startActivity(intent);
        }
    }

    private void openTeamProfile(TeamGroup teamGroup) {
        if (teamGroup != null) {
            Activity activity = getHostActivity();
            Intent intent = TeamProfileDetailsActivity.createIntent(activity, teamGroup);
            startActivity(intent);
        }
    }

    @Override
    public void onItemOpened(ContactItem contactItem) {
        // A user row opens the profile screen. A team row opens the team screen only when that
        // team is not marked selected, and any other entity type is ignored.
        EntityBase entity = contactItem.getEntity();
        if (entity instanceof UserBase) {
            openUserProfile((UserBase) entity);
        } else if (entity instanceof TeamGroup) {
            if (!((TeamGroup) entity).isSelected()) {
                openTeamProfile((TeamGroup) entity);
            }
        }
    }

    @Override
    public boolean onSelectionChanged(Object value, boolean selected) {
        return false;
    }

    @Override
    public boolean canSelectItem(ContactItem contactItem) {
        return true;
    }

    @Override
    public boolean isSelectionLimitReached() {
        return false;
    }

    @Override
    public void onItemSelectionChanged(ContactItem contactItem, boolean selected) {

    }

    @Override
    public void onBindItem(PeopleListAdapter.ContactViewHolder holder, ContactItem contactItem) {

    }

    @Override
    public void onListUpdated(List<ContactItem> items) {
        // Decides whether the "invite by email or phone" row stays visible after the list changes,
        // using the text currently mirrored in emailText.
        if (searchEmailLayout == null || emailText == null) {
            return;
        }
        String mail = emailText.getText().toString();
        if (TextUtils.isEmpty(mail)) {
            return;
        }
        // The row only matters in search mode, when email invite is supported and the
        // private-meeting flag is off.
        if (!searchMode || !isEmailInviteSupported() || isPrivateMeetingEnabled()) {
            return;
        }
        boolean showInvite = true;
        for (ContactItem contactItem : items) {
            EntityBase entity = contactItem.getEntity();
            if (entity instanceof UserBase) {
                String userMail = ((UserBase) entity).getEmail();
                if (userMail.equals(mail)) {
                    showInvite = false;
                    break;
                }
            }
        }
        searchEmailLayout.setVisibility(showInvite ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMemberAdded(UserBase basic) {
        // With only the bit-2 filter and available clients only, live additions are ignored.
        // Otherwise a basic-type user is added when bit 1 is set and an admin-type user when bit 2
        // is set; && binds tighter than ||. Example: contactType 5 adds basic users but not admin
        // users.
        if (contactType == 2 && availableClientOnly) return;
        if (basic.isBasicType() && (contactType & 1) != 0
                || basic.isAdminType() && (contactType & 2) != 0) {
            if (adapter != null) {
                adapter.addItem(ContactItem.of(basic));
            }
        }
    }

    @Override
    public void onMembersChanged(List<? extends UserBase> m) {
        Log.i(TAG, "notifyPresenceUpdated mIsScrolling = " + scrolling);

        // Redraws are skipped while scrolling. When scrolling stops, the scroll listener issues a
        // fresh presence query.
        if (adapter != null && !scrolling) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void hideProgress() {
        // Assumes onCreateViewLazy has already found progressBar and recyclerView.
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private boolean canInviteFromHere(){
        // Inviting is blocked for invite types 21 and 24, for the excluded types, and for type 28
        // unless the screen is in create or edit mode. Example: type 28 with "is_create_edit" true
        // is allowed.
        if (isInviteType21() || isContactTypeExcluded() || isInviteType24() || (isInviteType28() && !isCreateEdit())) {
            return false;
        }
        return true;
    }

    private boolean isInviteType28() {
        return getInviteType() == 28;
    }


    protected boolean isContactTypeExcluded() {
        // Protected, so a subclass can change which invite types hide the invite buttons. Here
        // they are 5, 7, 22 and 23.
        int inviteType = getInviteType();
        return (inviteType == 7 || inviteType == 22
                || inviteType == 23 || inviteType == 5);
    }

    @Override
    public void onPresenceChanged(Collection<PresenceInteractor.PresenceData> presences) {
        Log.i(TAG, "mIsSearchModel = {}, notifyPresenceUpdatedForSearchResult = {} ", searchMode, presences);
        if (adapter != null) {
            // Writes each matching status straight into the entity held by the row, checking every
            // presence against every row, then redraws the whole list once.
            for (ContactItem contactItem : adapter.getDisplayItems()) {
                for (PresenceInteractor.PresenceData presenceData : presences) {
                    EntityBase entity = contactItem.getEntity();
                    if (entity instanceof UserBase && presenceData.userId.equals(((UserBase) entity).getUserId())) {
                        ((UserBase) entity).setPresenceStatus(presenceData.status);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // The same flag serves as both the refreshing state and the load-more switch, and it also
        // shows or hides the adapter's load-more footer.
        loadMoreEnabled = refreshing;
        if (adapter != null) {
            adapter.showLoadMore(refreshing);
        }
        updateEmptyView();
    }

    @Override
    public void onMembersLoaded(List<? extends UserBase> items, boolean more) {
        // Appends one page of users and passes "more" on to the adapter. The onItemsLoaded hook
        // sees the converted rows before the adapter gets them.
        List<ContactItem> contactItems = new ArrayList<>();
        if (items != null && !items.isEmpty()) {
            for (UserBase basic : items) {
                contactItems.add(ContactItem.of(basic));
            }
        }
        onItemsLoaded(contactItems);
        if (adapter != null) {
            adapter.appendItems(contactItems, more);
        }
    }

    /**
     * Empty hook for subclasses, called with the converted rows before they reach the adapter. For
     * teams it receives the teamList field itself.
     */
    public void onItemsLoaded(List<ContactItem> items) {
    }

    @Override
    public void onMembersRemoved(List<? extends UserBase> items) {
        // Wraps each removed user in a new ContactItem before asking the adapter to remove the
        // wrappers.
        List<ContactItem> contactItems = new ArrayList<>();
        if (items != null && !items.isEmpty()) {
            for (UserBase basic : items) {
                contactItems.add(ContactItem.of(basic));
            }
        }
        if (adapter != null) {
            adapter.removeItems(contactItems);
        }
    }

    public void reload() {
        // presenter exists only between onCreate and onDestroy.
        if (null == presenter) {
            Log.w(TAG, "reload: presenter not initialized!");
            return;
        }
        // 5s > reload item interval
        long currentReloadTime = System.currentTimeMillis();
        // Example: a reload at 1000 ms is accepted, one at 4000 ms is dropped (3000 < 5000), and
        // one at 7000 ms is accepted. Zero always passes.
        if (lastReloadTime != 0 && (currentReloadTime - lastReloadTime) < 5000) {
            return;
        } else {
            lastReloadTime = currentReloadTime;
        }
        // Load-more stays off until the controller calls setRefreshing(true), so a page request
        // cannot race the fresh fetch.
        setRefreshing(false);
        if (adapter != null) {
            adapter.clearSourceItems();
            adapter.clearPagedItems();
        }
        // Returns the list to the top so that the first visible rows after the reload start at
        // position 0.
        recyclerView.scrollToPosition(0);
        Log.d(TAG, "reload mSupportContactType = {}", contactType);

        // 7 loads teams and all users. Otherwise the team bit loads teams, bit 1 alone fetches
        // INTERNAL, bit 2 alone goes through showLoading with availableClientOnly, and both bits
        // fetch ALL.
        if (contactType == 7) {
            loadTeamList();
            presenter.fetchContacts(MemberScope.ALL, includeInactive, includeUnverified);
        } else {
            if ((contactType & 4) != 0) {
                loadTeamList();
            }
            if ((contactType & 1) != 0
                    && (contactType & 2) == 0) {
                presenter.fetchContacts(MemberScope.INTERNAL, includeInactive, includeUnverified);
            } else if ((contactType & 1) == 0
                    && (contactType & 2) != 0) {
                presenter.showLoading(includeInactive, includeUnverified, availableClientOnly);
            } else if ((contactType & 1) != 0
                    && (contactType & 2) != 0) {
                presenter.fetchContacts(MemberScope.ALL, includeInactive, includeUnverified);
            }
        }
    }

    public void updateNoDataView(boolean isSearchMode) {
        // Search mode always shows "no matches". Browse mode checks, in order: opened from social,
        // a non-default filter, then whether any invite path exists.
        if (isSearchMode) {
            noDataView.setTitle(AppContext.getString(R.string.No_Matches_Found));
            noDataView.setInfo(AppContext.getString(R.string.There_are_no_users_with_the_name_email_or_phone_number_you_ve_entered));
        } else {
            if (TextUtils.equals(openFrom, "open_from_social")) {
                noDataView.setTitle(AppContext.getString(R.string.No_Clients_Added_Yet));
                noDataView.setInfo(AppContext.getString(R.string.You_can_optionally_connect_via_social_when_inviting_a_new_client));
            } else if (contactFilterType != 7) {
                noDataView.setTitle(AppContext.getString(R.string.No_Matches_Found));
                noDataView.setInfo(AppContext.getString(R.string.Change_your_filters_settings_to_see_more_contacts));
            } else {
                noDataView.setTitle(AppContext.getString(R.string.Add_Contacts));

                // Email invites need org invites enabled, email login on for the current user, and
                // an empty unique id for that user.
                boolean emailLoginEnabled = !SessionManager.getInstance().getSessionInfo().getOrgSettings().isInviteDisabled()
                        && ProfileInteractorImpl.getInstance().getCurrentUser().isEmailLoginEnabled()
                        && TextUtils.isEmpty(ProfileInteractorImpl.getInstance().getCurrentUser().getUniqueId());

                boolean phoneLoginEnabled = !SessionManager.getInstance().getSessionInfo().getOrgSettings().isInviteDisabled()
                        && SessionManager.getInstance().getChatManager().canCreateLocation()
                        && !SsoHelper.isSsoEnabled()
                        && SessionManager.getInstance().getSessionInfo().getOrgSettings().isPhoneNumberSignUpEnabled();

                if (phoneLoginEnabled || emailLoginEnabled) {
                    noDataView.setInfo(AppContext.getString(R.string.Click_to_invite_people_to_join));
                } else {
                    // When neither invite path is possible, the title and info are cleared to
                    // empty strings instead of showing an invite hint.
                    noDataView.setTitle("");
                    noDataView.setInfo("");
                }
            }
        }
    }

    @Override
    public void showError(int code, String msg) {
        // Code 3000 picks the no-connection text, and every other code the generic text.
        DimenUtil.hideSoftKeyboard(getHostActivity());
        progressBar.setVisibility(View.GONE);
        AlertDialog.Builder builder = new ColoredAlertDialogBuilder(getHostActivity());
        if (code == 3000) {
            builder.setTitle(R.string.No_Internet_Connection).setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.setTitle(R.string.Something_went_wrong).setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        builder.setNegativeButton(R.string.Dismiss, null).setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Retry reruns the keyword search, so it only sends a request when a keyword is
                // set.
                searchByKeyword();
            }
        }).show();
    }

    @Override
    public void setListItems(List<? extends UserBase> items) {
        // Replaces the paged user rows, while onMembersLoaded appends. It then recomputes the
        // empty view and schedules a presence query for what becomes visible.
        Log.d(TAG, "setListItems data size = " + (items != null ? items.size() : 0));
        List<ContactItem> contactItems = new ArrayList<>();
        if (items != null && !items.isEmpty()) {
            for (UserBase basic : items) {
                contactItems.add(ContactItem.of(basic));
            }
        }
        onItemsLoaded(contactItems);
        if (adapter != null) {
            adapter.setPagedItems(contactItems);
            adapter.update();
        }
        updateEmptyView();
        recyclerView.post(this::refreshVisibleItems);
    }

    @Override
    public void onTeamsLoaded(List<TeamGroup> teamList) {
        Log.d(TAG, "setTeamListItems teams size = " + (teamList != null ? teamList.size() : 0));
        // The parameter shadows the field, so "this." is needed to reach the cache. The cache is
        // cleared and rebuilt on each call.
        this.teamList.clear();
        for (TeamGroup entity : teamList) {
            this.teamList.add(ContactItem.of(entity));
        }
        onItemsLoaded(this.teamList);
        if (adapter != null) {
            adapter.setSourceItems(this.teamList);
        }
    }

    public static boolean isPhoneNumber(String text) {
        // Matches a leading "+" followed only by digits. Example: "+15551234" matches, "+1 555"
        // fails on the space, "15551234" fails without the plus, and "+" alone matches.
        if (TextUtils.isEmpty(text)) return false;
        Pattern pattern = Pattern.compile("^[+][0-9]*");
        return pattern.matcher(text).matches();
    }

    public void onSearchTextChanged(String text) {
        Log.i(TAG, "search keyword = " + text);
        // The invite row and its button update on every change. The list search only runs in
        // search mode.
        text = text.trim();
        if (emailText != null) {
            emailText.setText(text);
            boolean isPhoneSupported = SessionManager.getInstance().getSessionInfo().getOrgSettings().isPhoneNumberEnabled();
            // The phone branch needs the org phone setting, and the button is enabled only for a
            // valid number. Any other text enables it only for a valid email.
            if (isPhoneNumber(text) && isPhoneSupported) {
                subtitleText.setText(R.string.Type_phone_number_to_invite);
                inviteText.setEnabled(AppUiUtils.isPhoneNumberValid(text));
            } else {
                inviteText.setEnabled(UrlUtils.isEmail(text));
                subtitleText.setText(R.string.Type_email_to_invite);
            }
        }
        boolean showTips = !TextUtils.isEmpty(text) && searchMode && isEmailInviteSupported() && !isPrivateMeetingEnabled();
        // Dereferences searchEmailLayout, so it relies on onCreateViewLazy having run.
        searchEmailLayout.setVisibility(showTips ? View.VISIBLE : View.GONE);
        if (!searchMode) {
            return;
        }
        // The list is hidden and its paged rows cleared while the debounce waits, and results show
        // again through setListItems.
        if (adapter != null) {
            adapter.clearPagedItems();
        }
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (searchEmptyLayout != null) {
            searchEmptyLayout.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        keyword = text;
        // Debounce: typing "a", "ab" and "abc" within 800 ms cancels the first two messages, and a
        // single search for "abc" runs 800 ms after the last keystroke.
        messageHandler.removeMessages(SEARCH_INDEX);
        messageHandler.sendEmptyMessageDelayed(SEARCH_INDEX, 800);
    }

    public void showSearchView(boolean isSearchModel) {
        Log.i(TAG, "showSearchView show={}", isSearchModel);
        // Does nothing until the fragment is attached to a host activity.
        if (getHostActivity() == null) return;
        updateNoDataView(isSearchModel);

        // Entering search hides the list and filter until results arrive. Leaving search resets
        // the throttle and the keyword so that reload runs at once.
        searchMode = isSearchModel;
        if (adapter != null) {
            adapter.setSearchEnabled(searchMode);
        }
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        setFilterVisible(!isSearchModel);

        if (presenter != null) {
            presenter.showRefresh(isSearchModel);
        }

        if (!isSearchModel) {
            lastReloadTime = 0;
            keyword = "";
            reload();
        }

    }

    @Override
    protected boolean isNeedToRegisterKeyboardListener() {
        return true;
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.mep_fragment_contacts);
        Log.i(TAG, "onCreateViewLazy mKeyword = " + keyword + " mIsSearchModel = " + searchMode);
        recyclerView = (RecyclerView) findViewById(R.id.contact_recycleview);
        // With no item animator, full redraws from presence updates do not animate the rows.
        recyclerView.setItemAnimator(null);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new PeopleListAdapter(getHostActivity(), this);
        adapter.setSelectMode(getContactSource());
        if (!TextUtils.isEmpty(openFrom)) {
            adapter.setFilterText(openFrom);
        }
        adapter.setSelectionListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The soft keyboard is hidden on every scroll state change, including the return
                // to idle.
                DimenUtil.hideSoftKeyboard(getHostActivity());
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    scrolling = false;
                    LinearLayoutManager manager = null;
                    int lastPosition = -1;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        manager = (LinearLayoutManager) layoutManager;
                        lastPosition = manager.findLastVisibleItemPosition();
                    }
                    Log.d(TAG, "SCROLL_STATE_IDLE lastPosition = {} itemCount = {}", lastPosition,
                            recyclerView.getLayoutManager().getItemCount());
                    // Example: with 21 items, counting the footer, a last visible position of 20
                    // requests the next page in the current mode, search or browse, if load-more
                    // is enabled.
                    if (lastPosition == recyclerView.getLayoutManager().getItemCount() - 1) {
                        if (presenter != null && loadMoreEnabled) {
                            Log.d(TAG, "loadNextPage isLoadMoreEnable = " + loadMoreEnabled);
                            if (searchMode) {
                                presenter.loadSearchNextPage(keyword, includeInactive);
                            } else {
                                presenter.loadNextPage(includeInactive);
                            }
                        }
                        if (adapter != null) {
                            adapter.showLoadMore(loadMoreEnabled);
                        }
                    }
                    // Presence is queried for the new visible range each time scrolling stops,
                    // even when no page was requested.
                    queryPresence();
                } else {
                    scrolling = true;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        adapter.update();

        noDataView = (MXNoDataView) findViewById(R.id.no_data_contacts);

        progressBar = findViewById(R.id.progressbar_contacts);
        updateNoDataView(false);

        inviteText = (TextView) findViewById(R.id.invite_text);
        inviteText.setText("+" + getString(R.string.INVITE));
        inviteText.setOnClickListener(this);

        emailText = (TextView) findViewById(R.id.tv_email);

        searchEmailLayout = findViewById(R.id.layout_search_email);
        subtitleText = (TextView) findViewById(R.id.tv_subtitle);

        searchEmptyLayout = findViewById(R.id.layout_search_empty);
        boolean crmEnabled = ProfileInteractorImpl.getInstance().getCurrentUser().isCrmEnabled();
        boolean hereEnabled = canInviteFromHere();
        Log.d(TAG, "onCreateViewLazy: ignored={}", hereEnabled);

        // An invite button appears only when the client allows that kind of invite, the matching
        // bit is in contactType, inviting is allowed from here, and CRM is off for the current
        // user.
        boolean showInviteInternalButton = MepClientInternal.canInviteInternal()
                && (contactType & 1) != 0 && hereEnabled && !crmEnabled;

        boolean showInviteClientButton = MepClientInternal.canInviteClient()
                && (contactType & 2) != 0 && hereEnabled && !crmEnabled;

        inviteClientText = (TextView) findViewById(R.id.tv_invite_client);
        inviteClientText.setVisibility(showInviteClientButton ? View.VISIBLE : View.GONE);
        inviteClientText.setOnClickListener(this);

        inviteInternalText = (TextView) findViewById(R.id.tv_invite_internal_user);
        inviteInternalText.setVisibility(showInviteInternalButton ? View.VISIBLE : View.GONE);
        inviteInternalText.setOnClickListener(this);

        emptyTitleText = (TextView) findViewById(R.id.tv_empty_title);
        // These two registrations are undone in onDestroyView; each added callback needs a
        // matching removal.
        MepClientInternal.getMeetJoinedFlag().addOnPropertyChangedCallback(propertyCallback);
        MepClientInternal.getShowOooOnly().addOnPropertyChangedCallback(propertyCallback);
        // Keeps the empty view in step with every notifyDataSetChanged, including the redraws from
        // presence updates.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyView();
            }
        });


        filterContainer = findViewById(R.id.contact_filter);
        filterText = (TextView) findViewById(R.id.tv_filter);
        filterLayout = (ConstraintLayout) findViewById(R.id.filter_layout);
        filterLayout.setOnClickListener(this);

        filterCountText = (TextView) findViewById(R.id.tv_filter_count);

        resultCountText = (TextView) findViewById(R.id.tv_result_count);

        updateFilterUi();
        presenter.attachView(this);
        reload();
    }

    private Observable.OnPropertyChangedCallback propertyCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            // Redraws every row when either shared flag changes, and ignores any other observable.
            if (observable == MepClientInternal.getMeetJoinedFlag() ||
                    observable == MepClientInternal.getShowOooOnly()) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Whether inviting by email is supported for this screen.
     */
    private boolean isEmailInviteSupported() {
        // Needs both the "invite_support_email" argument and the enable_invite_email config flag.
        // With no arguments it is false.
        final Bundle bundle = getArguments();
        if (bundle == null) {
            return false;
        } else {
            final boolean isEmailEnabled = ConfigManager.getInstance().isEnabled(R.bool.enable_invite_email);
            return bundle.getBoolean("invite_support_email", false) && isEmailEnabled;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_invite_client) {// Invite Client.
            // The direct-conversation path never adds "extra_email_off". Only the group path adds
            // it, for invite types 25 and 26.
            if (isFromDirectConversation()) {
                startActivity(SendInvitationActivity.newDirectConversationIntent(getContext(), false));
            } else {
                Intent intent = SendInvitationActivity.newGroupConversationIntent(getContext(), false);
                if (getInviteType() == 25 || getInviteType() == 26) {
                    intent.putExtra("extra_email_off", true);
                }
                startActivity(intent);
            }
        } else if (id == R.id.tv_invite_internal_user) {
            if (isFromDirectConversation()) {
                startActivity(SendInvitationActivity.newDirectConversationIntent(getContext(), true));
            } else {
                Intent intent = SendInvitationActivity.newGroupConversationIntent(getContext(), true);
                if (getInviteType() == 25 || getInviteType() == 26) {
                    intent.putExtra("extra_email_off", true);
                }
                startActivity(intent);
            }
        } else if (id == R.id.filter_layout) {
            // Request code 100 is matched in onActivityResult, and the bundle carries the current
            // filter so the filter screen can show it.
            Bundle bundle = new Bundle();
            bundle.putSerializable("contact_filter_type", contactFilterType);
            bundle.putBoolean("contact_filter_available_client", availableClientOnly);
            bundle.putBoolean("is_User_Presence_Enabled", presenceEnabled);
            DimenUtil.startFragmentForResult(getHostActivity(), this, 100,
                    MXStackActivity.class, ContactsFilterFragment.class.getName(), bundle);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The chosen filter replaces contactType, so later searches, reloads and onMemberAdded
            // all use it. The throttle is reset so that this reload is not dropped.
            contactFilterType = data.getExtras().getInt("contact_filter_type");
            availableClientOnly = data.getExtras().getBoolean("contact_filter_available_client", false);
            updateFilterUi();
            contactType = contactFilterType;
            lastReloadTime = 0;

            updateNoDataView(false);
            reload();
        }
    }

    protected void setFilterVisible(boolean visible) {
        if (filterContainer != null) {
            filterContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void updateFilterUi() {
        // The filter container is made visible on every call. Value 7 shows "All contacts" without
        // a badge. Values 5, 4 and 2 show a badge of "1" in the primary color, and any other value
        // shows no badge and leaves the result text unchanged.
        setFilterVisible(true);
        boolean hasFilter = true;
        if (contactFilterType == 7) {
            resultCountText.setText(R.string.All_contacts);
            hasFilter = false;
        } else if (contactFilterType == 5) {
            resultCountText.setText(R.string.internal);
        } else if (contactFilterType == 4) {
            resultCountText.setText(R.string.Teams);
        } else if (contactFilterType == 2) {
            if (availableClientOnly) {
                resultCountText.setText(R.string.Available_clients);
            } else {
                resultCountText.setText(R.string.All_clients);
            }
        } else {
            hasFilter = false;
        }
        if (hasFilter) {
            int color = MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0);
            // Multiplying every channel by zero and adding the color turns each pixel into exactly
            // that color, while the drawable's alpha is kept.
            LightingColorFilter filter = new LightingColorFilter(0xff000000, color);
            filterText.setTextColor(color);
            filterCountText.setTextColor(color);
            filterCountText.setVisibility(View.VISIBLE);
            filterCountText.setText("1");
            Drawable[] drawables = filterText.getCompoundDrawables();

            Drawable bg = AppContext.getDrawable(R.drawable.search_filter_active_bg);
            bg.setColorFilter(filter);
            filterLayout.setBackground(bg);

            // Index 2 is the right-hand compound drawable. Bounds must be set because
            // setCompoundDrawables uses the drawables' existing bounds.
            if (drawables != null && drawables[2] != null) {
                Drawable icon = drawables[2];
                int wh = AppContext.getDimensionPixelSize(R.dimen.dimen_12);
                icon.setBounds(0, 0, wh, wh);
                icon.setColorFilter(filter);
                filterText.setCompoundDrawables(null, null, icon, null);
            }
        } else {
            int color = MaterialColors.getColor(getContext(), R.attr.colorOnSurfaceVariant, 0);
            LightingColorFilter filter = new LightingColorFilter(0xff000000, color);
            filterText.setTextColor(color);
            Drawable filterIcon = AppContext.getDrawable(R.drawable.ic_filter);
            filterIcon.setColorFilter(filter);
            int size = AppContext.getDimensionPixelSize(R.dimen.dimen_12);
            filterIcon.setBounds(0, 0, size, size);
            filterText.setCompoundDrawables(null, null, filterIcon, null);

            filterCountText.setVisibility(View.GONE);
            filterLayout.setBackground(null);
        }
    }

    @Override
    public void onDestroyView() {
        // The view is detached before the observers are removed, so no controller callback or flag
        // change reaches views that are being torn down.
        if (presenter != null) {
            presenter.detachView();
        }
        MepClientInternal.getMeetJoinedFlag().removeOnPropertyChangedCallback(propertyCallback);
        MepClientInternal.getShowOooOnly().removeOnPropertyChangedCallback(propertyCallback);
        super.onDestroyView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Icepick restore here pairs with the save in onSaveInstanceState.
        Icepick.restoreInstanceState(this, savedInstanceState);
        Log.i(TAG, "onCreate mKeyword = " + keyword + " mIsSearchModel = " + searchMode);
        boolean presenceHidden = AppConfig.isPresenceHidden();
        presenceEnabled = AppConfig.isPresenceFeatureEnabled() && !presenceHidden;
        if (getArguments() != null) {
            // Bundle.getInt gives 0 when "contact_type" is missing, so the default of 7 only holds
            // when there are no arguments at all.
            contactType = getArguments().getInt("contact_type");
            openFrom = getArguments().getString("arg_open_from", "");
        }


        // The controller outlives each view: it is attached in onCreateViewLazy, detached in
        // onDestroyView, and cleaned up only in onDestroy.
        presenter = new ContactListController();
        presenter.setData(null);
    }

    @Override
    public void onDestroy() {
        // presenter is set to null so that later callers such as reload and searchByKeyword return
        // early.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume mKeyword = " + keyword + " mIsSearchModel = " + searchMode);

    }

    @Override
    protected void onResumeLazy() {
        super.onResumeLazy();
        Log.i(TAG, "onResumeLazy mKeyword = " + keyword + " mIsSearchModel = " + searchMode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Icepick.saveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns -1, which onCreateViewLazy passes to the adapter as the select mode. Subclasses
     * override it.
     */
    public int getContactSource() {
        return -1;
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible reloads, subject to the 5 second throttle. Becoming hidden calls
        // showRefresh(false) on the controller.
        if (!isVisibleToUser) {
            if (presenter != null) {
                presenter.showRefresh(false);
            }
        } else {
            if (presenter != null) {
                reload();
            }
        }
    }


    // Debounces keyword searches typed into the search box.
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Only the debounce code is handled, and searchByKeyword reads the keyword field when
            // the message fires, not when it was sent.
            if (msg.what == SEARCH_INDEX) {
                searchByKeyword();
            }
        }
    };

}
