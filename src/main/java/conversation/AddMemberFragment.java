/*
 * Lets the user pick contacts in an embedded ContactSelectFragment, shows the picked ones in an
 * MXAddMemberLayout strip, and hands the result to a ContactPickerListener. Fragment arguments
 * drive everything: the invite type picks the toolbar title, decides whether the reassign path is
 * used, and decides how pending changes are judged, while other flags enable email or phone
 * invites. The child list reports picks through onContactAdded, and the strip reports its own
 * changes, so the add button or reassign menu is refreshed. Member limits come from the
 * activity-scoped MembersCountViewModel, and email or phone invites come back through activity
 * result launchers into the contact list.
 */
package conversation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import app.binder.model.BoardUser;
import app.board.SessionManager;
import app.board.helpers.CollectionUtils;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import core.AppContext;
import app.deeplink.MembersCountViewModel;
import app.util.AppViewModelFactory;
import app.util.BinderActionUtil;
import app.util.UserCapUtil;
import app.config2.ConfigManager;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.chat.InviteViaEmailActivity;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.util.Log;

import contacts.invite.ContactSelectCallbacks;
import contacts.invite.ContactSelectFragment;

import conversation.ContactPicker.ContactPickerListener;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * This fragment is used to show some members which are invited to be added to binder.
 */
public class AddMemberFragment extends BaseFragment
        implements ContactSelectCallbacks.Listener, ContactPicker, View.OnClickListener {
    public static final String TAG = AddMemberFragment.class.getSimpleName();
    /**
     * The child list fragment; onViewCreated first looks it up by container id so a restored
     * instance is reused, and creates one only if none is found.
     */
    private Fragment contentFragment;
    /**
     * Same object as contentFragment, seen through its callback interface; it stays null until
     * onViewCreated, and several methods treat null as having no list yet.
     */
    private ContactSelectCallbacks contactListController;
    private MXAddMemberLayout addedMembersLayout;
    /**
     * Set in onViewCreated from the arguments and a config flag; together with
     * privateMeetingEnabled it decides whether the invite links show.
     */
    private boolean inviteEmailEnabled = false;
    private boolean privateMeetingEnabled = false;
    /**
     * Receives the picked contacts; it is set from outside through setContactPickerListener and
     * checked for null before most uses.
     */
    private ContactPickerListener callback;
    private ExtendedFloatingActionButton addMembersButton;
    private Toolbar toolbar;
    private MenuItem searchMenuItem;
    private TextView emailButton;
    private TextView phoneButton;
    private MenuItem reassignMenuItem;
    /**
     * Activity-scoped, so it supplies the current member count used by the limit checks and passed
     * on with every pick.
     */
    private MembersCountViewModel viewModel;
    private static int INVITE_EMAIL_REQUEST_CODE = 100;
    private static int INVITE_PHONE_REQUEST_CODE = 101;
    /**
     * The group and id together identify the reassign item added in onCreateOptionsMenu and
     * matched in onOptionsItemSelected.
     */
    private static int REASSIGN_MENU_GROUP = 3001;
    private static int REASSIGN_MENU_ID = 301;
    /**
     * Members already invited, unwrapped from the arguments in onCreate; they are passed back with
     * every pick and, for invite type 21, compared against the selection.
     */
    private List<Object> invitedMembers = new ArrayList<>();
    /**
     * Defaults to 1, which lets onContactAdded forward picks to the added-members strip; a
     * choiceMode argument can override it before the child list is built.
     */
    int choiceMode = 1;
    /**
     * The launchers are registered in field initializers because the Activity Result API requires
     * registration before the fragment is created.
     */
    private ActivityResultLauncher<Intent> inviteEmailLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            AddMemberFragment.this::onInviteEmailResult);
    private ActivityResultLauncher<Intent> invitePhoneLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            AddMemberFragment.this::onInvitePhoneResult);

    // return current reassigner state of targetContacts
    private int getReassignState() {
        // Returns -1 when nothing is selected or no reassign board id is given. It returns 0 when
        // the first selected contact is not among that board's cached members, 1 when found and
        // not from a team, and 3 when found and from a team. For example, a first contact whose id
        // matches a cached member with isFromTeam true yields 3.
        List<ContactInfo> targetContacts = getSelectedContacts();
        if (CollectionUtils.isEmpty(targetContacts)) {
            return -1;
        } else {
            String reassignBoardId = "";
            Bundle args = getArguments();
            if (args != null) {
                reassignBoardId = args.getString("invite_reassign_board_id");
            }
            boolean boardMember = false;
            boolean fromTeam = false;
            if (!TextUtils.isEmpty(reassignBoardId)) {
                // Only the first selected contact is checked, and its id is matched against each
                // cached member's user id.
                String assignerId = targetContacts.get(0).getTeamId2();
                BinderRepository repository = new BinderRepository(new Binder2(reassignBoardId));
                List<BoardUser> invitedBinders = repository.getCachedBinders();
                for (BoardUser member : invitedBinders) {
                    if (assignerId.equals(member.getUserId())) {
                        boardMember = true;
                        fromTeam = member.isFromTeam();
                        break;
                    }
                }
            } else {
                return -1;
            }
            // are we in conversation?
            if (boardMember) {
                return fromTeam ? 3 : 1;
            } else {
                return 0;
            }
        }

    }

    /**
     * Returns true when the member limit is reached. For the user-selection invite types the check
     * is delegated with one less than the count. For other types a board limit of 0 means no
     * limit, and a count at or above the limit shows the limit dialog here. For example, with a
     * limit of 50 and 50 current users, the dialog appears and true is returned.
     */
    private boolean checkUsersMaxExceeded(int currentUsers) {
        Log.d(TAG, "checkUsersNumExceedOrEqualMaximum(), usersNum={}", currentUsers);
        if (isUserSelectionType()) {
            return UserCapUtil.checkMeetUsersNearLimit(true, currentUsers - 1);
        } else {
            long totalUsersMax = UserCapUtil.getBoardUsersMax();
            Log.v(TAG, "boardUsersMax={}", totalUsersMax);
            if (totalUsersMax != 0 && currentUsers >= totalUsersMax) {
                UserCapUtil.showMemberLimitDialog(getContext(), currentUsers, totalUsersMax, 0);
                return true;
            }
        }
        return false;
    }

    private int getInviteType() {
        // Without arguments the invite type falls back to 0, the same default used when the key is
        // missing.
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("invite_type", 0);
    }

    /**
     * Compares the user ids of UserObjectVO entries among the invited members with the team ids of
     * the selected contacts; other entry kinds are ignored. A size mismatch returns true at once,
     * and with equal sizes any invited id missing from the selection returns true. For example,
     * invited [a, b] against selected [b, a] gives false, while [a, b] against [a, c] gives true.
     */
    private boolean hasSelectionChanged() {
        List<ContactInfo> selectedContacts = getSelectedContacts();
        List<String> invitedIds = new ArrayList<>();
        List<String> contactIds = new ArrayList<>();
        if (invitedMembers != null) {
            for (Object member : invitedMembers) {
                if (member instanceof UserObjectVO) {
                    invitedIds.add(((UserObjectVO) member).toUserObject().getUserId());
                }
            }
        }
        if (selectedContacts != null) {
            for (ContactInfo contact : selectedContacts) {
                contactIds.add(contact.getTeamId2());
            }
        }

        if (invitedIds.size() != contactIds.size()) {
            return true;
        } else {
            for (String memberId : invitedIds) {
                if (!contactIds.contains(memberId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * For invite type 21, a change means the selection differs from the invited members; for every
     * other type it means the strip holds at least one item.
     */
    private boolean hasPendingChanges() {
        if (getInviteType() == 21) {
            return hasSelectionChanged();
        } else {
            return hasMemberItems();
        }
    }

    private boolean isInternalOnly() {
        Bundle args = getArguments();
        if (args == null) {
            return false;
        }
        return args.getBoolean("arg_is_internal_only", false);
    }

    private boolean isCreateEdit() {
        Bundle args = getArguments();
        if (args == null) {
            return false;
        }
        return args.getBoolean("is_create_edit", false);
    }

    private boolean isFromSignature() {
        Bundle args = getArguments();
        if (args == null) {
            return false;
        }
        return args.getBoolean("arg_is_from_signature", false);
    }

    /**
     * Email invites need both the argument flag and the app-wide config switch; a missing key
     * means disabled.
     */
    private boolean isInviteSupportEmail() {
        if (getArguments() != null && getArguments().containsKey("invite_support_email")) {
            boolean inviteEnabled = ConfigManager.getInstance().isEnabled(R.bool.enable_invite_email);
            boolean supportEmail = getArguments().getBoolean("invite_support_email");
            return supportEmail && inviteEnabled;
        }
        return false;
    }

    /**
     * Only a successful result with data adds the returned address to the child list; cancelled
     * results, and results that arrive before the list exists, are dropped.
     */
    private void onInviteEmailResult(ActivityResult result) {
        Log.d(TAG, "mInviteEmailLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String email = result.getData().getStringExtra("email");
            if (contactListController != null) {
                contactListController.addEmailContact(email);
            }
        }
    }

    /**
     * Same flow as the email result, but it reads the phone extra and adds a phone contact.
     */
    private void onInvitePhoneResult(ActivityResult result) {
        Log.d(TAG, "mInvitePhoneLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String phone = result.getData().getStringExtra("phone");
            if (contactListController != null) {
                contactListController.addPhoneContact(phone);
            }
        }
    }

    /**
     * Runs from the confirm dialog's positive button; the dialog and the button index are not
     * used.
     */
    private void onAddAndReassignConfirmed(List<ContactInfo> contacts, Bundle data, DialogInterface dialog, int which) {
        callback.onContactsPicked(contacts, invitedMembers, viewModel.getTotalUsers(), data);
    }

    /**
     * Builds the reassign bundle from getReassignState, where any positive state counts as a board
     * member and 3 as a team member, copies signer_id when given, and then confirms.
     */
    private void onReassignClicked() {
        if (callback == null) {
            return;
        }

        List<ContactInfo> contacts = getSelectedContacts();

        int boardMemberState = getReassignState();
        boolean boardMember = boardMemberState > 0;
        boolean fromTeam = boardMemberState == 3;
        Bundle data = new Bundle();
        data.putBoolean("is_board_member", boardMember);
        data.putBoolean("is_team_board_member", fromTeam);
        // Arguments must be present here, since they are read without a null check.
        if (getArguments().containsKey("signer_id")) {
            data.putString("signer_id",
                    getArguments().getString("signer_id"));
        }
        Log.d(TAG, "onReassignClicked, boardMember={}, fromTeam={}", boardMember, fromTeam);

        int titleId = R.string.Reassign;
        int negativeTextId = R.string.Cancel;

        // When coming from a signature, the first selected contact's assign permission is checked
        // asynchronously first, so a selection must exist; an error shows a generic alert instead
        // of confirming.
        if (isFromSignature()) {
            BinderActionUtil.checkAssignPermission(requireActivity(), contacts.get(0).getUserObject(),
                    new Callback<Boolean>() {
                        @Override
                        public void onCompleted(Boolean aBoolean) {
                            confirmReassign(boardMember, contacts, data, titleId, negativeTextId);
                        }

                        @Override
                        public void onError(int i, String s) {
                            UiUtils.showSomethingWentWrongAlert(requireActivity(), null);
                        }
                    });
        } else {
            confirmReassign(boardMember, contacts, data, titleId, negativeTextId);
        }
    }

    /**
     * Board members, or any pick while creating or editing, go straight to the listener. Other
     * contacts first need the user to accept adding them to the conversation, in a dialog whose
     * positive button carries the reassign title.
     */
    private void confirmReassign(boolean boardMember, List<ContactInfo> contacts, Bundle data, int titleId, int negativeTextId) {
        if (boardMember || isCreateEdit()) {
            callback.onContactsPicked(contacts, invitedMembers, viewModel.getTotalUsers(), data);
        } else {
            ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(requireContext());
            builder.setTitle(R.string.User_not_in_conversation)
                    .setMessage(R.string.Do_you_want_to_add_this_person_to_the_conversation_and_reassign_the_pending_actions_to_them)
                    .setPositiveButton(titleId, (dialog, which) -> {
                        onAddAndReassignConfirmed(contacts, data, dialog, which);
                    }).setNegativeButton(negativeTextId, null);
            builder.show();
        }
    }

    /**
     * The email link shows only when requested visible, email invites are enabled and private
     * meeting is off; the phone link also needs the profile to allow private meetings.
     */
    private void updateInviteLinks(boolean visible) {
        if (emailButton != null) {
            emailButton.setVisibility(visible && inviteEmailEnabled && !privateMeetingEnabled ? View.VISIBLE : View.GONE);
        }
        if (phoneButton != null) {
            phoneButton.setVisibility(visible && inviteEmailEnabled && !privateMeetingEnabled && canUsePrivateMeeting() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Enables the reassign item only when something is selected, and replaces its title with a
     * span tinted in the primary color or the disabled color to match.
     */
    private void updateReassignMenu() {
        if (reassignMenuItem != null) {
            boolean enabled = !getSelectedContacts().isEmpty();
            SpannableString string = new SpannableString(getString(R.string.Reassign));
            if (enabled) {
                string.setSpan(new ForegroundColorSpan(MaterialColors.getColor(requireContext(),
                        R.attr.colorPrimary, 0)), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                string.setSpan(new ForegroundColorSpan(MaterialColors.getColor(requireContext(),
                        R.attr.colorOnDisabled, 0)), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            reassignMenuItem.setEnabled(enabled);
            reassignMenuItem.setTitle(string);
        }
    }

    @Override
    public void setContactPickerListener(ContactPickerListener listener) {
        this.callback = listener;
    }

    /**
     * With no child list yet this reports true, so callers see items present; otherwise it depends
     * on the strip's item count.
     */
    public boolean hasMemberItems() {
        if (contactListController == null) {
            return true;
        }
        return addedMembersLayout.getItemCount() != 0;
    }

    /**
     * Returns null until the child list is attached in onViewCreated.
     */
    public List<ContactInfo> getSelectedContacts() {
        if (contactListController != null) {
            return contactListController.getSelectedContacts();
        }
        return null;
    }

    /**
     * Shows and enables the add button only while there are pending changes, and switches
     * selection in the child list to match, so with nothing pending the list's selection is turned
     * off too.
     */
    public void updateAddButtonState() {
        if (hasPendingChanges()) {
            addMembersButton.setVisibility(View.VISIBLE);
            addMembersButton.setEnabled(true);
            if (contactListController != null) {
                contactListController.setSelectionEnabled(true);
            }
        } else {
            addMembersButton.setVisibility(View.GONE);
            addMembersButton.setEnabled(false);
            if (contactListController != null) {
                contactListController.setSelectionEnabled(false);
            }
        }
    }

    @Override
    public void onSelectAllChanged(boolean allSelected) {

    }

    @Override
    public void onContactAdded(ContactInfo contact) {
        // Collapses an open search after a pick, except for invite type 28, where the search stays
        // open.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()
                && getInviteType() != 28) {
            searchMenuItem.collapseActionView();
        }
        // A null contact is logged and ignored, after the search has already been collapsed.
        if (contact == null) {
            Log.w(TAG, "onContactItemClick: invalid contact!");
            return;
        }
        // Only in choice mode 1 does the pick go to the added-members strip.
        if (choiceMode == 1) {
            addedMembersLayout.handleContactClick(contact);
        }
        // For invite type 28, an admin-type user is refused when only internal users are allowed,
        // and in create or edit mode the pick reassigns at once. Otherwise a team member triggers
        // a notice and the reassign menu is refreshed.
        if (getInviteType() == 28) {
            UserBase userObject = contact.getUserObject();
            if (isInternalOnly() && userObject != null && userObject.isAdminType()) {
                UiUtils.showUnableToAssignDialog(requireContext());
            } else if (isCreateEdit()) {
                // trigger callback to reassign
                onReassignClicked();
            } else {
                if (getReassignState() == 3) {
                    UiUtils.showTeamMemberAddedDialog(requireContext());
                }
                updateReassignMenu();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The add button passes the current selection with no extra data, but only while there are
        // pending changes and a listener is set.
        if (id == R.id.layout_add_members) {
            if (hasPendingChanges() && callback != null) {
                callback.onContactsPicked(getSelectedContacts(), invitedMembers, viewModel.getTotalUsers(), null);
            }
        } else if (id == R.id.tv_invite_via_email) {
            // Order matters: for types where isInviteAllowed holds, the limit is checked first,
            // which may show the limit dialog and block the launch; for other types the screen
            // opens without a limit check.
            if (!isInviteAllowed() || !checkUsersMaxExceeded(viewModel.getTotalUsers())) {
                Intent intent = InviteViaEmailActivity.createEmailInviteIntent(getActivity());
                inviteEmailLauncher.launch(intent);
            }
        } else if (id == R.id.tv_invite_via_phone) {
            if (!isInviteAllowed() || !checkUsersMaxExceeded(viewModel.getTotalUsers())) {
                Intent intent = InviteViaEmailActivity.createPhoneInviteIntent(getActivity());
                invitePhoneLauncher.launch(intent);
            }
        }
    }

    /**
     * Invite types 7, 22, 23 and 5 use the meeting user limit in checkUsersMaxExceeded.
     */
    private boolean isUserSelectionType() {
        int inviteType = getInviteType();
        return inviteType == 7
                || inviteType == 22
                || inviteType == 23
                || inviteType == 5;
    }

    /**
     * The invite types for which the member limit is enforced before an email or phone invite or a
     * search.
     */
    private boolean isInviteAllowed() {
        int inviteType = getInviteType();
        return inviteType == 0
                || inviteType == 7
                || inviteType == 22
                || inviteType == 23
                || inviteType == 5
                || inviteType == 1
                || inviteType == 26;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present here, since they are read without a null check; invited
        // members and invited teams are both unwrapped and appended to the same list.
        if (getArguments().containsKey("extra_invited_members")) {
            Parcelable parcelableMembers = super.getArguments().getParcelable("extra_invited_members");
            List<Object> members = (List<Object>) Parcels.unwrap(parcelableMembers);
            this.invitedMembers.addAll(members);
        }
        if (getArguments().containsKey("extra_invited_teams")) {
            List<Object> teams = (List<Object>) Parcels.unwrap(super.getArguments().getParcelable("extra_invited_teams"));
            if (this.invitedMembers == null) {
                this.invitedMembers = teams;
            } else {
                this.invitedMembers.addAll(teams);
            }
        }

        // Scoped to the activity, so this fragment shares the member count with other users of the
        // same activity.
        viewModel = ViewModelProviders.of(getActivity(), AppViewModelFactory.getInstance2(AppContext.getInstance().getApplication()))
                .get(MembersCountViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add_member, menu);
        searchMenuItem = menu.findItem(R.id.menu_contacts_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        View plate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (plate != null) {
            plate.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Search_));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke filters the child list; submit is consumed with no extra action.
                if (contentFragment != null) {
                    ((ContactSelectFragment) contentFragment).filterContacts(s);
                }
                return true;
            }
        });
        searchMenuItem.setChecked(true);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding search hides the invite links and tells the child list; collapsing
                // shows the links again.
                if (contentFragment != null) {
                    ((ContactSelectFragment) contentFragment).setSearchExpanded(true);
                }
                updateInviteLinks(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (contentFragment != null) {
                    ((ContactSelectFragment) contentFragment).setSearchExpanded(false);
                }
                updateInviteLinks(true);
                return true;
            }
        });
        // Posted so it runs after the toolbar has laid out its menu views; the search item's view
        // is looked up under the toolbar's child at index 2.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                View parent = toolbar.getChildAt(2);
                if (parent != null) {
                    ActionMenuItemView actionMenuItemView = parent.findViewById(R.id.menu_contacts_search);
                    if (actionMenuItemView != null) {
                        actionMenuItemView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Only the initial touch is checked; returning true swallows it,
                                // so search cannot open at the member limit, and
                                // checkUsersMaxExceeded may also show the limit dialog.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    // consume the touch when the user limit is reached
                                    if (isInviteAllowed() && checkUsersMaxExceeded(viewModel.getTotalUsers())) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                    }
                }
            }
        });
        // The reassign item exists only for invite type 28 outside create or edit mode, and starts
        // disabled until updateReassignMenu sees a selection.
        if (getInviteType() == 28 && !isCreateEdit()) {
            reassignMenuItem = menu.add(REASSIGN_MENU_GROUP, REASSIGN_MENU_ID, 0, R.string.Reassign);
            reassignMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            reassignMenuItem.setEnabled(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Up navigation is routed to the activity's back handling.
        if (itemId == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        } else if (item.getGroupId() == REASSIGN_MENU_GROUP && itemId == REASSIGN_MENU_ID) {
            onReassignClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before the title is chosen, because the default title depends on it.
        inviteEmailEnabled = isInviteSupportEmail();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = view.findViewById(R.id.toolbar);
            // Invite types 21, 26 or 27, and 28 get their own titles; any other type gets the
            // invite or add title depending on email support.
            if (getInviteType() == 21) {
                toolbar.setTitle(R.string.Select_Users);
            } else if (getInviteType() == 26
                    || getInviteType() == 27) {
                toolbar.setTitle(R.string.add_viewers);
            } else if (getInviteType() == 28) {
                toolbar.setTitle(R.string.select_assignee);
            } else {
                toolbar.setTitle(inviteEmailEnabled? R.string.Invite_Participants      : R.string.Add_members);
            }
            // After the title: a toolbar that has a title when it becomes the action bar keeps it.
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when the action bar was set up, so without
                // one no menu or reassign item exists.
                setHasOptionsMenu(true);
            }
        }
        emailButton = view.findViewById(R.id.tv_invite_via_email);
        emailButton.setOnClickListener(this);
        phoneButton = view.findViewById(R.id.tv_invite_via_phone);
        phoneButton.setOnClickListener(this);

        FragmentManager fragmentManager = getChildFragmentManager();
        contentFragment = fragmentManager.findFragmentById(R.id.layout_fragment);
        // Contact type defaults to 7, becomes 2 on a phone layout, and an explicit contact_type
        // argument overrides both.
        int contactType = 7;
        Bundle args = getArguments();
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isPhoneLayout()) {
            contactType = 2;
        }
        if (args != null) {
            privateMeetingEnabled = args.getBoolean("invite_enable_private_meeting", false);
            if (args.containsKey("choiceMode")) {
                choiceMode = args.getInt("choiceMode");
            }
            if (args.containsKey("contact_type")) {
                contactType = args.getInt("contact_type");
            }
        }
        // exclude pending contacts when inviting by email to a private meeting
        args.putBoolean("contact_exclude_pending",
                inviteEmailEnabled && privateMeetingEnabled ? true : false);
        // A child already restored under the container is kept, so only a fresh fragment receives
        // the arguments bundle with the exclude-pending flag.
        if (contentFragment == null) {
            contentFragment = ContactSelectFragment.newInstanceWithBundle(args, choiceMode, contactType);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.layout_fragment, contentFragment);
            fragmentTransaction.commit();
        }
        // The listener is set on every view creation, including for a reused child, so picks
        // always reach this instance.
        contactListController = (ContactSelectCallbacks) contentFragment;
        contactListController.setListener(this);

        addedMembersLayout = (MXAddMemberLayout) view.findViewById(R.id.rv_added_members);
        // Changes in the strip refresh the add button; the strip also gets the child list
        // controller.
        addedMembersLayout.setOnContactsListener(() -> AddMemberFragment.this.onMembersChanged());
        addedMembersLayout.setContactListController(contactListController);
        // Initial link visibility follows email support; expanding and collapsing search toggle it
        // later.
        updateInviteLinks(inviteEmailEnabled);

        addMembersButton = view.findViewById(R.id.layout_add_members);
        addMembersButton.setOnClickListener(this);
        // Runs last, after the child list and strip are wired, because pending changes are read
        // from them.
        updateAddButtonState();
    }

    private void onMembersChanged() {
        updateAddButtonState();
    }

    public boolean canUsePrivateMeeting() {
        // Read from the current session's profile on each call.
        return SessionManager.getInstance().getSessionInfo().getProfile().isPrivateMeetingAllowed();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in the base class's root view field as well as returned.
        mRootView = inflater.inflate(R.layout.mep_fragment_add_members, container, false);
        return mRootView;
    }
}
