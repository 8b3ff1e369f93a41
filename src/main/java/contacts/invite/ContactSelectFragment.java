/*
 * Runs a contact picker on top of ContactsFragment that tracks chosen directory users and teams
 * plus typed email addresses and phone numbers, and reports changes to a
 * ContactSelectCallbacks.Listener. onCreate reads the arguments into the invite type, the
 * already-invited lists and the exclusion id lists; onItemsLoaded then uses those ids to drop or
 * re-mark rows each time the list loads. Row callbacks fill selectedUsers and selectedTeams, the
 * typed-entry methods fill googleContacts and localContacts, and getSelectedContacts merges all
 * four. For selectable invite types, adds and removals routed through onSelectionChanged are
 * mirrored into a MembersCountViewModel, whose asynchronous user count is checked against board or
 * meet user caps.
 */
package contacts.invite;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.binder.model.GroupMember;
import app.binder.model.TeamGroup;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.deeplink.MembersCountViewModel;

import app.util.AppViewModelFactory;
import app.util.UrlUtils;
import app.util.UserCapUtil;

import org.parceler.Parcels;

import contacts.ContactsFragment;
import contacts.ContactItem;

import core.AppContext;

public class ContactSelectFragment extends ContactsFragment implements ContactSelectCallbacks {
	public static final String TAG = ContactSelectFragment.class.getSimpleName();

	/**
	 * Receives per-contact and select-all events; callbacks fired before setListener is called are
	 * dropped.
	 */
	private ContactSelectCallbacks.Listener listener;

	/**
	 * Directory entities picked from the list; updateSelection, onItemOpened and onCreate fill
	 * them, and removeContact prunes them.
	 */
	private List<UserBase> selectedUsers = new ArrayList<>();
	private List<TeamGroup> selectedTeams = new ArrayList<>();

	/**
	 * Entries typed by hand; addEmailContact and addPhoneContact skip values already present here
	 * or in the matching invited list.
	 */
	private List<GoogleContact> googleContacts = new ArrayList<>();
	private List<LocalContact> localContacts = new ArrayList<>();

	/**
	 * Unwrapped from the arguments in onCreate and left null when the key is absent, so every
	 * reader null-checks.
	 */
	private List<Object> invitedMembers = null;
	private List<GoogleContact> invitedEmails = null;
	private List<LocalContact> invitedPhoneNumbers = null;

	/**
	 * Built in onCreate from invitedMembers and consumed by onItemsLoaded, which drops rows whose
	 * id appears here.
	 */
	private List<String> excludedUserIds = new ArrayList<>();
	private List<String> excludedTeamIds = new ArrayList<>();
	/**
	 * Only read by canSelectItem, for invite types 25 and 26.
	 */
	private List<Object> invitedViewers = null;
	/**
	 * When set, onItemsLoaded drops users with an empty email.
	 */
	private boolean excludeNoEmail = false;

	/**
	 * Assigned in onCreate, so the limit checks below must not run before it.
	 */
	private MembersCountViewModel viewModel;

	/**
	 * The choiceMode value is what getContactSource returns later.
	 */
	public static Fragment newInstance(int choiceMode, int contactType, boolean fromDirectConversation) {
		Fragment fragment = new ContactSelectFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("choiceMode", choiceMode);
		bundle.putInt("contact_type", contactType);
		bundle.putBoolean("is_from_direct_conversation", fromDirectConversation);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * The caller's bundle is written into and becomes the fragment's arguments, so any extras
	 * already in it reach onCreate.
	 */
	public static Fragment newInstanceWithBundle(Bundle bundle, int choiceMode, int contactType) {
		if (bundle == null) {
			bundle = new Bundle();
		}
		Fragment fragment = new ContactSelectFragment();
		bundle.putInt("choiceMode", choiceMode);
		bundle.putInt("contact_type", contactType);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Mirrors a row's check state into selectedUsers or selectedTeams and redraws; a null adapter
	 * or item makes it a no-op.
	 */
	private void updateSelection(ContactItem item) {
		if (adapter != null && item != null) {
			boolean selected = item.isSelected();
			EntityBase obj = item.getEntity();
			if (selected) {
				if (obj instanceof UserBase) {
					selectedUsers.add((UserBase) obj);
				} else if (obj instanceof TeamGroup) {
					selectedTeams.add((TeamGroup) obj);
				}
			} else {
				if (obj instanceof UserBase) {
					// remove relies on equals; when that finds nothing (for example a separate
					// instance of the same user), the loop drops every entry whose objectId and id
					// both match.
					if (!selectedUsers.remove(obj)) {
						for (Iterator<UserBase> it = selectedUsers.iterator(); it.hasNext();) {
							UserBase selectedObject = it.next();
							if (TextUtils.equals(selectedObject.getObjectId(), obj.getObjectId())
									&& TextUtils.equals(selectedObject.getId(), obj.getId())) {
								it.remove();
							}
						}
					}
				} else if (obj instanceof TeamGroup) {
					// Same two-step removal as for users: equals first, then objectId plus id.
					if (!selectedTeams.remove(obj)) {
						for (Iterator<TeamGroup> it = selectedTeams.iterator(); it.hasNext();) {
							TeamGroup selectedObject = it.next();
							if (TextUtils.equals(selectedObject.getObjectId(), obj.getObjectId())
									&& TextUtils.equals(selectedObject.getId(), obj.getId())) {
								it.remove();
							}
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemsLoaded(List<ContactItem> items) {
		// Ids are gathered up front so rows rebuilt by a reload get their check marks back.
		List<String> selectedUserIds = new ArrayList<>();
		for (UserBase selected : selectedUsers) {
			selectedUserIds.add(selected.getUserId());
		}

		List<String> selectedTeamIds = new ArrayList<>();
		for (TeamGroup selected : selectedTeams) {
			selectedTeamIds.add(selected.getTeamId());
		}

		// Removal through the iterator edits the passed list in place, so filtered rows never
		// reach the adapter.
		for (Iterator<ContactItem> it = items.iterator(); it.hasNext();) {
			ContactItem item = it.next();
			EntityBase obj = item.getEntity();
			if (obj instanceof UserBase) {
				UserBase user = (UserBase) obj;
				String email = user.getEmail();
				if (excludeNoEmail && TextUtils.isEmpty(email)) {
					it.remove();
					continue;
				}

				// Users that are not GroupMember count as active; a GroupMember counts as inactive
				// unless its member status is 40.
				boolean isInactiveUser = user instanceof GroupMember ? ((GroupMember) user).getMemberStatus() != 40 : false;
				if (includeInactive && isInactiveUser) {
					it.remove();
					continue;
				}

				String userId = user.getUserId();
				// Already-invited users are taken out of the list; the flags set first only affect
				// that dropped item.
				if (excludedUserIds.contains(userId)) {
					item.setSelected(true);
					item.setEnabled(false);
					it.remove();
				}

				if (selectedUserIds.contains(userId)) {
					item.setSelected(true);
				}

				// disable social client user
				if (user.hasSocial()) {
					item.setEnabled(false);
				}
			} else if (obj instanceof TeamGroup) {
				TeamGroup group = (TeamGroup) obj;
				String teamId = group.getTeamId();
				// Teams follow the same rule as users: excluded ids are removed, ids in
				// selectedTeams get re-checked.
				if (excludedTeamIds.contains(teamId)) {
					item.setSelected(true);
					item.setEnabled(false);
					it.remove();
				}

				if (selectedTeamIds.contains(teamId)) {
					item.setSelected(true);
				}
			}

		}
	}

	@Override
	protected void updateEmptyView() {
		// With no rows, a search on a meet invitation shows noDataView, any other search shows the
		// no-match title, and the plain list shows the empty title.
		if (adapter != null && adapter.getItemCount() == 0) {
			if (searchMode) {
				if (isMeetInvitation()) {
					searchEmptyLayout.setVisibility(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
				} else {
					searchEmptyLayout.setVisibility(View.VISIBLE);
					emptyTitleText.setText(getString(R.string.No_Matches_Found));
					noDataView.setVisibility(View.GONE);
				}

			} else {
				searchEmptyLayout.setVisibility(View.VISIBLE);
				// With invite type 28 the empty title is blank; otherwise the wording depends on
				// whether invitedMembers has entries.
				if (inviteType == 28) {
					emptyTitleText.setText("");
				} else if (invitedMembers != null && !invitedMembers.isEmpty()) {
					emptyTitleText.setText(getString(R.string.You_ve_already_add_of_your_contacts));
				} else {
					emptyTitleText.setText(getString(R.string.You_dont_have_any_contacts_yet_));
				}
				noDataView.setVisibility(View.GONE);
			}
			recyclerView.setVisibility(View.GONE);
		} else {
			searchEmptyLayout.setVisibility(View.GONE);
			noDataView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
		// The listener gets true only when the adapter exists and is empty; a null adapter reports
		// false.
		if (adapter != null && adapter.isEmpty()) {
			if (listener != null) {
				listener.onSelectAllChanged(true);
			}
		} else {
			if (listener != null) {
				listener.onSelectAllChanged(false);
			}
		}
	}

	@Override
	public int getContactSource() {
		// Returns the choiceMode argument, or -1 when there are no arguments or the key is
		// missing.
		if (getArguments() == null) {
			return -1;
		}
		return getArguments().getInt("choiceMode", -1);
	}

	@Override
	public void onItemOpened(ContactItem item) {
		// Disabled rows, such as excluded or social users, ignore taps.
		if (!item.isEnabled()) {
			return;
		}
		// invite type 28 keeps only the opened item selected
		if(inviteType == 28){
			selectedUsers.clear();
			selectedTeams.clear();
			EntityBase obj = item.getEntity();
			if (obj instanceof UserBase) {
				selectedUsers.add((UserBase) obj);
			} else if (obj instanceof TeamGroup) {
				selectedTeams.add((TeamGroup) obj);
			}
			adapter.notifyDataSetChanged();
		}
		// The listener receives a fresh ContactInfo carrying the row's current check state.
		if (listener != null) {
			ContactInfo res = ContactInfo.fromEntity(item.getEntity());
			res.setSelected(item.isSelected());
			listener.onContactAdded(res);
		}
	}

	@Override
	public boolean isSelectionLimitReached() {
		// Outside selectable invite types there is no cap to check, so callers proceed.
		if (!isSelectableFlow()) {
			return false;
		}

		int totalUsers = viewModel.getTotalUsers();
		if (isMeetInvitation()) {
			// The meet check gets one less than the total: with 12 users counted it is passed 11.
			return UserCapUtil.checkMeetUsersNearLimit(true, totalUsers - 1);
		} else {
			return UserCapUtil.showBoardUsersLimit(getContext(), totalUsers);
		}
	}

	@Override
	public List<ContactInfo> getSelectedContacts() {
		// A new list each call, ordered users, teams, emails, then phone numbers.
		List<ContactInfo> ret = new ArrayList<>();
		if (selectedUsers != null && !selectedUsers.isEmpty()) {
			for (UserBase user : selectedUsers) {
				ret.add(ContactInfo.fromUserObject(user));
			}
		}
		if (selectedTeams != null && !selectedTeams.isEmpty()) {
			for (TeamGroup team : selectedTeams) {
				ret.add(ContactInfo.fromUserTeam(team));
			}
		}
		if (googleContacts != null && !googleContacts.isEmpty()) {
			for (GoogleContact email : googleContacts) {
				ret.add(ContactInfo.fromGoogleContact(email));
			}
		}
		if (localContacts != null && !localContacts.isEmpty()) {
			for (LocalContact email : localContacts) {
				ret.add(ContactInfo.fromLocalContact(email));
			}
		}
		return ret;
	}

	@Override
	public void onMemberAdded(UserBase user) {
		ContactItem item = ContactItem.of(user);
		// Invite types 25 to 28 are handled as flow invitations below.
		boolean isFlowInvitation = inviteType == 25
				|| inviteType == 26
				|| inviteType == 27
				|| inviteType == 28;
		Log.d(TAG, "notifyNewInviteContactsAdded: isFlowInvitation={}", isFlowInvitation);

		int source = getContactSource();
		// For choiceMode 1 the new member is added as a checked row and recorded like a user tap;
		// for choiceMode 0 with a flow invitation it is treated as an opened row.
		if (source == 1) {
			item.setSelected(true);

			if (adapter != null) {
				adapter.addItem(item);
			}
			onItemSelectionChanged(item, true);
		} else if (source == 0 && isFlowInvitation) {
			onItemOpened(item);
			if (adapter != null) {
				adapter.setSelectedItem(item);
			}
		}
		// Runs for every choiceMode, so the member count is updated even when neither branch
		// applies.
		onSelectionChanged(item, true);
	}

	@Override
	public void removeContact(ContactInfo res) {
		Object item = res.getItem();
		if (item instanceof UserBase) {
			if (selectedUsers != null) {
				// remove relies on equals; the fallback matches by identity or by the
				// ContactInfo's contact id against the user id and stops at the first hit.
				if (!selectedUsers.remove(item)) {
					for (Iterator<UserBase> it = selectedUsers.iterator(); it.hasNext();) {
						UserBase selectedObject = it.next();
						if (selectedObject == item || TextUtils.equals(res.getContactId(), selectedObject.getUserId())) {
							it.remove();
							break;
						}
					}
				}
				if (adapter != null) {
					// Users are unchecked among the displayed rows, matched by identity or user
					// id.
					List<ContactItem> items = adapter.getDisplayItems();
					for (ContactItem it : items) {
						EntityBase obj = it.getEntity();
						if (obj == item || (obj instanceof UserBase && TextUtils.equals(((UserBase) obj).getUserId(), ((UserBase) item).getUserId()))) {
							it.setSelected(false);
						}
					}
				}
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

		} else if (item instanceof TeamGroup) {
			if (selectedTeams != null) {
				if (!selectedTeams.remove(item)) {
					for (Iterator<TeamGroup> it = selectedTeams.iterator(); it.hasNext();) {
						TeamGroup selectedObject = it.next();
						if (selectedObject == item || TextUtils.equals(res.getContactId(), selectedObject.getTeamId())) {
							it.remove();
							break;
						}
					}
				}
				if (adapter != null) {
					// Teams are unchecked among the source rows rather than the displayed ones.
					List<ContactItem> items = adapter.getSourceItems();
					for (ContactItem it : items) {
						EntityBase obj = it.getEntity();
						if (obj == item || (obj instanceof TeamGroup && TextUtils.equals(((TeamGroup) obj).getTeamId(), ((TeamGroup) item).getTeamId()))) {
							it.setSelected(false);
						}
					}
				}
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if (item instanceof GoogleContact) {
			// Typed entries are removed by equals only and no redraw happens here.
			googleContacts.remove(item);
		} else if (item instanceof LocalContact) {
			localContacts.remove(item);
		}

		// Keeps the member count in step with the removal.
		onSelectionChanged(res, false);
	}

	@Override
	public void onItemSelectionChanged(ContactItem item, boolean selected) {
		// The stored state comes from item.isSelected(); the selected argument is not read.
		applySelection(item);
		if (listener != null) {
			ContactInfo res = ContactInfo.fromEntity(item.getEntity());
			res.setSelected(item.isSelected());
			listener.onContactAdded(res);
		}
	}

	@Override
	protected void setFilterVisible(boolean visible) {
		if (filterContainer != null) {
			filterContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onSelectionChanged(Object target, boolean added) {
		Log.d(TAG, "checkUsersNumLimitation(), isAdded={}", added);
		if (!isSelectableFlow()) {
			return false;
		}

		// target is whatever the caller passes: a ContactItem from onMemberAdded, a ContactInfo
		// from the add and remove methods.
		if (added) {
			viewModel.addMember(target);
		} else {
			viewModel.removeMember((target));
		}

		// The count arrives asynchronously; only additions trigger the cap check, and fetch errors
		// are ignored.
		viewModel.fetchAllUsers(new Callback<Map<String, Object>>() {
			@Override
			public void onCompleted(Map<String, Object> result) {
				if (added) {
					exceedsUserLimit(result.size());
				}
			}

			@Override
			public void onError(final int errorCode, final String errorMessage) {
			}
		});

		// Returns false on every path, so callers never learn of the cap from this value.
		return false;
	}

	private boolean exceedsUserLimit(int usersNum) {
		Log.d(TAG, "checkUsersNumExceedMaximum(), usersNum={}", usersNum);

		if (isMeetInvitation()) {
			return UserCapUtil.checkMeetUsersLimit(true, usersNum - 1);
		} else {
			long boardUsersMax = UserCapUtil.getBoardUsersMax();
			Log.v(TAG, "boardUsersMax={}", boardUsersMax);
			// A max of 0 means no board cap; with a max of 100, 101 users shows the dialog and
			// returns true, while 100 returns false.
			if (boardUsersMax != 0L && usersNum > boardUsersMax) {
				UserCapUtil.showMemberLimitDialog(getContext(), usersNum, boardUsersMax, 0);
				return true;
			} else {
				return false;
			}
		}

	}

	@Override
	public void addEmailContact(String email) {
		// Text that is not an email is ignored with no listener callback.
		if (!UrlUtils.isEmail(email)) {
			return;
		}

		// A duplicate, whether already invited or already typed, is signalled by
		// onContactAdded(null); matching is exact, so a change of letter case counts as new.
		if (invitedEmails != null) {
			for (GoogleContact contact : invitedEmails) {
				if (TextUtils.equals(contact.getEmail(), email)) {
					if (listener != null) {
						listener.onContactAdded(null);
					}
					return;
				}

			}
		}

		for (GoogleContact contact : googleContacts) {
			if (TextUtils.equals(contact.getEmail(), email)) {
				if (listener != null) {
					listener.onContactAdded(null);
				}
				return;
			}
		}

		// The new contact is stored as selected and reported before the cap check runs.
		GoogleContact contact = new GoogleContact();
		contact.setEmail(email);
		ContactInfo<GoogleContact> res = ContactInfo.fromGoogleContact(contact);
		res.setSelected(true);
		googleContacts.add(contact);
		if (listener != null) {
			listener.onContactAdded(res);
		}
		onSelectionChanged(res, true);
	}

	@Override
	public void setSelectionEnabled(boolean enable) {
		// Selection toggling is expressed through the adapter's load-more visibility.
		if(adapter != null) {
			adapter.setLoadMoreVisible(enable);
		}
	}

	private void applySelection(ContactItem item) {
		updateSelection(item);
	}

	private boolean isSelectableFlow() {
		// The field defaults to 0, so a fragment opened without invite_type counts as a selectable
		// flow.
		return inviteType == 0
				|| inviteType == 7
				|| inviteType == 22
				|| inviteType == 23
				|| inviteType == 5
				|| inviteType == 1
				|| inviteType == 27;
	}

	@Override
	public void addPhoneContact(String phoneNum) {
		// Numbers are not validated, and duplicates return silently, without the null callback
		// that emails get.
		if (invitedPhoneNumbers != null) {
			for (LocalContact phone : invitedPhoneNumbers) {
				if (TextUtils.equals(phone.getPhoneNum(), phoneNum)) {
					return;
				}
			}
		}

		for (LocalContact phone : localContacts) {
			if (TextUtils.equals(phone.getPhoneNum(), phoneNum)) {
				return;
			}
		}

		// Same flow as a new email: store, report as selected, then run the cap check.
		LocalContact contact = new LocalContact();
		contact.setPhoneNum(phoneNum);
		ContactInfo<LocalContact> res = ContactInfo.fromLocalContact(contact);
		res.setSelected(true);
		localContacts.add(contact);
		if (listener != null) {
			listener.onContactAdded(res);
		}
		onSelectionChanged(res, true);
	}

	/**
	 * Set from the invite_type argument in onCreate; until then it stays 0.
	 */
	int inviteType = 0;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Bit 4 of contactType is cleared when meet attendees are hidden, and set for meet
		// invitations otherwise.
		if (ProfileInteractorImpl.getInstance().getBinderInfo().isMeetAttendeesHidden()) {
			contactType &= ~4;
		} else {
			if (isMeetInvitation()) {
				contactType |= 4;
			}
		}

		// The count model comes from the app-wide factory; the limit checks and onSelectionChanged
		// depend on it.
		viewModel = ViewModelProviders.of(V1(), AppViewModelFactory.getInstance(AppContext.getInstance().getApplication())).get(MembersCountViewModel.class);
		if (args != null) {
			if (args.containsKey("extra_invited_members")) {
				invitedMembers = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_members"));
			}

			if (args.containsKey("extra_invited_roles_viewers")) {
				invitedViewers = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_roles_viewers"));
			}
			// Invited teams are merged into invitedMembers; when no members were passed, the teams
			// list itself becomes invitedMembers.
			if (args.containsKey("extra_invited_teams")) {
				List<?> teams = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_teams"));
				if (invitedMembers == null) {
					invitedMembers = (List<Object>) teams;
				} else {
					invitedMembers.addAll((List<Object>) teams);
				}
			}
			if (args.containsKey("extra_invited_emails")) {
				invitedEmails = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_emails"));
			}

			if (args.containsKey("extra_invited_phone_nums")) {
				invitedPhoneNumbers = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_phone_nums"));
			}

			if (args.containsKey("contact_exclude_noemail")) {
				excludeNoEmail = args.getBoolean("contact_exclude_noemail", false);
			}

			if (args.containsKey("arg_contacts_reserve_client_user_ids")) {
				ArrayList<String> reservedClientUserIds = args.getStringArrayList("arg_contacts_reserve_client_user_ids");
				presenter.setAllowedIds(reservedClientUserIds);
			}

			// Both flags are assigned on every run with arguments, using false and true as
			// defaults.
			includeInactive = args.getBoolean("contact_exclude_pending", false);
			includeUnverified = getArguments().getBoolean("arg_contacts_exclude_bots", true);

			// inviteType is read before the isSelectableFlow check below, which depends on it.
			if (args.containsKey("invite_type")) {
				inviteType = args.getInt("invite_type", 0);
			}

			if (args.containsKey("arg_contains_myself")) {
				boolean containMyself = args.getBoolean("arg_contains_myself", false);
				if (presenter != null) {
					presenter.setIncludeMyself(containMyself);
				}
			}

			if (args.containsKey("arg_include_disabled_user")) {
				boolean includeDisabledUser = args.getBoolean("arg_include_disabled_user", false);
				if(presenter != null) {
					presenter.setLoadMore(includeDisabledUser);
				}
			}
			// Seeds the count model with initial_members converted to entities; entries of other
			// types are skipped, and the first fetch has no callback.
			if (isSelectableFlow()) {
				List<Object> initialMembers = new ArrayList<>();
				if (args.containsKey("initial_members")) {

					ArrayList<Parcelable> parcelables = args.getParcelableArrayList("initial_members");
					for (Parcelable parcelable : parcelables) {
						Object memberRes = Parcels.unwrap(parcelable);
						if (memberRes instanceof BinderMemberVO) {
							BinderMemberVO memberVO = (BinderMemberVO) memberRes;
							BoardUser groupMember = memberVO.toBinderMember();
							initialMembers.add(groupMember);
						} else if (memberRes instanceof UserObjectVO) {
							UserObjectVO userVO = (UserObjectVO) memberRes;
							UserBase userBase = userVO.toUserObject();
							initialMembers.add(userBase);
						} else if (memberRes instanceof UserTeamVO) {
							UserTeamVO userTeamVO = (UserTeamVO) memberRes;
							TeamGroup userTeam = userTeamVO.toUserTeam();
							initialMembers.add(userTeam);
						} else if (memberRes instanceof GoogleContact) {
							GoogleContact googleContact = (GoogleContact) memberRes;
							initialMembers.add(googleContact);
						} else if (memberRes instanceof LocalContact) {
							LocalContact localContact = (LocalContact) memberRes;
							initialMembers.add(localContact);
						}
					}
				}

				viewModel.setInitialMemberList(initialMembers, null);
				viewModel.fetchAllUsers(null);
			}
		}

		// For invite type 21, invited users are pre-selected instead of excluded; every entry is
		// removed from invitedMembers, so the exclusion loop below finds nothing.
		if (inviteType == 21) {
			if (invitedMembers != null && !invitedMembers.isEmpty()) {
				for (Iterator<Object> iter = invitedMembers.iterator(); iter.hasNext();) {
					Object itempVO = iter.next();
					if (itempVO instanceof UserObjectVO) {
						UserObjectVO userVO = (UserObjectVO) itempVO;
						UserBase userBase = userVO.toUserObject();
						selectedUsers.add(userBase);
						// Reported only if a listener is already attached at this point.
						if (listener != null) {
							ContactInfo<UserBase> res = ContactInfo.fromUserObject(userBase);
							res.setSelected(true);
							listener.onContactAdded(res);
						}
					}
					iter.remove();
				}
			}
		}

		if (invitedMembers != null) {
			for (Object memberItem : invitedMembers) {
				if (memberItem instanceof UserObjectVO) {
					UserObjectVO userVO = (UserObjectVO) memberItem;
					UserBase user = userVO.toUserObject();
					// A user with member type 1 is excluded through its team id rather than its
					// user id.
					if (user.getMemberType() == 1) {
						excludedTeamIds.add(user.getTeamId());
					} else {
						excludedUserIds.add(user.getUserId());
					}
				} else if (memberItem instanceof UserTeamVO) {
					UserTeamVO teamVO = (UserTeamVO) memberItem;
					TeamGroup team = teamVO.toUserTeam();
					excludedTeamIds.add(team.getTeamId());
				}
			}
		}
	}

	@Override
	public boolean canSelectItem(ContactItem item) {
		// Only invite types 25 and 26 with a viewers list can block a pick; any other case returns
		// true.
		if (invitedViewers != null
				&& (inviteType == 25
				|| inviteType == 26)) {
			for (int i = 0; i < invitedViewers.size(); i++) {
				if (invitedViewers.get(i) instanceof UserObjectVO
						&& item.getEntity() instanceof UserBase) {
					UserBase user = ((UserObjectVO) invitedViewers.get(i)).toUserObject();
					// A user id match against an invited viewer shows an explanatory dialog and
					// refuses the pick.
					if (TextUtils.equals(user.getUserId(), ((UserBase) item.getEntity()).getUserId())) {
						String msg = "";
						if (inviteType == 25) {
							msg = AppContext.getResString(R.string.You_ve_already_added_this_user_as_a_viewer);
						} else if (inviteType == 26) {
							msg = AppContext.getResString(R.string.You_ve_already_added_this_user_as_a_assignee);
						}
						new ColoredAlertDialogBuilder(V1())
								.setTitle(AppContext.getResString(R.string.Unable_to_assign))
								.setMessage(msg)
								.setNegativeButton(AppContext.getResString(R.string.Dismiss), null)
								.show();
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.invite_text) {
			String name = emailText.getText().toString();
			// The entry is taken as a phone number only when the subtitle shows the phone prompt;
			// any other subtitle means email.
			if (TextUtils.equals(subtitleText.getText(), getResources().getString(R.string.Type_phone_number_to_invite))) {
				addPhoneContact(name);
			} else {
				addEmailContact(name);
			}
		} else if ((id == R.id.tv_invite_client || id == R.id.tv_invite_internal_user)) {
			// The invite buttons do nothing once the cap is reached.
			if (isSelectionLimitReached()) {
				return;
			}
			super.onClick(v);
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void setListener(ContactSelectCallbacks.Listener listener) {
		this.listener = listener;
	}


	/** The names the hosting pickers call: filter = the search text, expanded = search mode. */
	public void filterContacts(String text) {
		onSearchTextChanged(text);
	}

	public void setSearchText(String text) {
		onSearchTextChanged(text);
	}

	public void setSearchExpanded(boolean expanded) {
		showSearchView(expanded);
	}

	/**
	 * Maps the visibility flag onto the base class's show and hide calls.
	 */
	public void setProgressVisible(boolean visible) {
		if (visible) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	/** Picking attendees for a meet: the participant screens open the picker with invite type 5. */
	private boolean isMeetInvitation() {
		// Reads the argument directly rather than the inviteType field, so it gives the right
		// answer in onCreate before inviteType is parsed.
		return getArguments() != null && getArguments().getInt("invite_type", 0) == 5;
	}
}
