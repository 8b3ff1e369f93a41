/*
 * Shows one user's profile screen: cover, name, job details, presence state, contact rows, shared
 * conversations, chat and call buttons, and for one's own profile the edit, password and settings
 * entries. newInstance packs the user, an optional board and three flags into arguments, and
 * onCreate unpacks them and builds a presence presenter and a TeamDetailPage for that user. Both
 * get this fragment as their view in onViewCreated and push data back through updateState,
 * showUserBinders, showPresence and the meet callbacks, until onDestroyView detaches them. A
 * Handler re-polls presence when it expires, and view-model observers added in onStart and removed
 * in onStop drive the backup-user invite. Navigation events leave through the
 * ProfileDetailListener the host sets.
 */
package com.belrazo.mepsdk.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.chat.BinderMembersViewModel;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import config.AppConfig;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.CallNowFragment;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.profile.presence.PresenceMessage;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView2;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.binder.model.UserRelation;
import app.board.SessionManager;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;
import app.core.InvitationMessageFragment;
import app.core.PresencePresenter;
import app.core.PresencePresenterImpl;
import app.core.PresenceView;
import app.deeplink.PresenceUtils;
import app.deeplink.SessionUtils;
import app.meet.view.FloatingMeetManager;
import app.evmetro.EvmeTroAdapter;
import app.util.AppViewModelFactory;
import app.util.BinderUtil2;
import app.util.PhoneFormatter;
import app.util.UserCapUtil;
import app.util.UserNameUtil;

import contacts.TeamDetailPage;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

import resource.Resource;

import core.AppContext;

public class ProfileDetailFragment extends BaseFragment implements PresenceView, UserProfileContract.UserProfileView, View.OnClickListener {
    private final static String TAG = ProfileDetailFragment.class.getSimpleName();

    /**
     * Builds the fragment with its arguments. Only the user is required; the board key is written
     * only when a board is given, so onCreate reads null for it otherwise. The three flags are
     * always written, so the defaults in onCreate apply only when the bundle itself is missing.
     */
    static ProfileDetailFragment newInstance(@NonNull UserBase user,
                                             @Nullable Binder2 boardObject,
                                             boolean hideChatMeet,
                                             boolean hideEditButton,
                                             boolean hideChangePassword) {
        ProfileDetailFragment fragment = new ProfileDetailFragment();
        Bundle args = new Bundle();
        // The value-object type stored here is what onCreate checks to decide whether to rebuild a
        // UserRelation or a plain user object.
        if(user instanceof UserRelation) {
            args.putParcelable("user", Parcels.wrap(UserRelationVO.from((UserRelation) user)));
        } else {
            args.putParcelable("user", Parcels.wrap(UserObjectVO.from(user)));
        }
        if (boardObject != null) {
            args.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(boardObject)));
        }
        args.putBoolean("hide_chat_meet", hideChatMeet);
        args.putBoolean("hide_edit_button", hideEditButton);
        args.putBoolean("hide_change_password", hideChangePassword);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Callbacks to the host. onBack comes from the toolbar home item and from a deleted relation,
     * onEdit from the edit button and onViewAll from the "view all" link. Every call site checks
     * for null, so events are dropped while no listener is set.
     */
    public interface ProfileDetailListener {
        void onBack();
        void onEdit();
        void onViewAll();
    }

    /**
     * Rebuilt from the arguments in onCreate. Most methods dereference it without a null check, so
     * the fragment depends on the "user" argument being present.
     */
    private UserBase user;
    /**
     * Null when newInstance was given no board. Read by the backup-user logic and by the
     * stopObservingBinder call in onCreate.
     */
    private Binder2 boardObject;
    private boolean hideChatMeet;
    private boolean hideEditButton;
    /**
     * Unlike the other two flags, this one defaults to true in onCreate when the key is absent.
     */
    private boolean hideChangePassword;
    private MXCoverView coverView;
    private TextView nameView;
    private TextView titleView;
    private TextView companyView;
    private MXPresenceTextView presenceView;
    private View presenceGroup, presenceMsgGroup;
    private View callGroup;
    private TextView presenceOooTime;
    private TextView presenceMsg;
    private TextView callButton;
    private TextView chatButton;
    private RecyclerView sharedConversationList;
    private EvmeTroAdapter sharedConversationAdapter;
    private View externalBadge;
    private View externalText;

    private MXProfileDetailItemView phoneItem;
    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneExtItem;
    private MXProfileDetailItemView userIdItem;
    private FloatingActionButton editButton;
    private TextView viewAllButton;
    private MXProfileDetailItemView2 changePasswordItem;
    private MXProfileDetailItemView2 editWelcomeItem;
    private View generalSettingsView;
    private View viewAllGroup;
    private TextView sharedConversationTitle;
    private TextView emptyLayout;
    private TextView contactInfoTitle;
    private View contactInfoDivider;
    private View backupUserDivider;
    private TextView backupUserHint;
    private MXBackupUserItemView backupUserView;

    private ProfileDetailListener listener;
    /**
     * The last data passed to showPresence, including null. The member-list observer in onStart
     * re-runs updateBackupUser only while this is non-null.
     */
    private PresenceInteractor.PresenceData presenceInfo;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * Posted by showPresence with the expiry delay and removed there before each new post and
     * again in onDestroy. At most one run is pending at a time.
     */
    private final Runnable presenceExpiryTask = new Runnable() {
        @Override
        public void run() {
            // Poll presence information periodically just in case it's expiry reached.
            userPresenter.refreshPresence();
        }
    };

    /**
     * Shows the backup-user row only when every check passes: assistance is enabled, the status is
     * 400, presence.extra holds a backup user, the board is a meet or video board, the profile
     * user owns it, the backup user is not yet a member, and a member can still be added. The &&
     * chain stops at the first false, so isOwner and isMember run only after the earlier checks
     * pass. In every other case the divider, hint and row are all hidden.
     */
    private void updateBackupUser(PresenceInteractor.PresenceData presence) {
        UserBase backupUser = presence.extra;
        boolean show = ProfileInteractorImpl.getInstance().getBinderInfo().isAssistanceEnabled()
                && presence.status == 400
                && backupUser != null
                && BinderUtil2.isMeetOrVideo(boardObject)
                && isOwner(boardObject, user)
                && !isMember(boardObject, backupUser);
        if (show && BinderUtil2.canAddEntityMember(boardObject)) {
            backupUserDivider.setVisibility(View.VISIBLE);
            backupUserHint.setVisibility(View.VISIBLE);
            backupUserView.setVisibility(View.VISIBLE);
            String name = UserNameUtil.getNameOrEmail(backupUser);
            backupUserHint.setText(getResources().getString(R.string.If_you_need_assistance_during_this_time_you_can_add_x_to_this_conversation, name));
            // With no connection the click is only logged. Otherwise the invite is sent only when
            // isChatAvailable returns false. It passes the profile user's id, and its progress and
            // result come back through the invite-state observer set up in onStart.
            backupUserView.setAddButtonOnClickListener(v -> {
                if(!UiUtils.isOnline(requireActivity())){
                    Log.w(TAG, "onClick: no internet connection!");
                    return;
                }
                if (!isChatAvailable(boardObject)) {
                    viewModel.inviteBackupUser2(this.user.getUserId());
                }
            });
            backupUserView.bind(backupUser, false);
        } else {
            backupUserDivider.setVisibility(View.GONE);
            backupUserView.setVisibility(View.GONE);
            backupUserHint.setVisibility(View.GONE);
        }
    }

    private PresencePresenter userPresenter;
    private TeamDetailPage contactActions;
    private BinderMembersViewModel viewModel;

    /**
     * Delegates to UserCapUtil.showBoardUsersLimit with the board's current member count. The
     * meaning of the boolean comes from that helper.
     */
    private boolean isChatAvailable(Binder2 object) {
        int membersCount = object.getMembersCount();
        return UserCapUtil.showBoardUsersLimit(getContext(), membersCount);
    }

    /**
     * Linear scan by user id. It returns true on the first match and false for an empty member
     * list. Each member id must be non-null, since equals is called on it.
     */
    private boolean isMember(@NonNull Binder2 object, @NonNull UserBase user) {
        List<BoardUser> members = object.getMembers();
        for (BoardUser member : members) {
            if (member.getUserId().equals(user.getUserId()))
                return true;
        }
        return false;
    }

    /**
     * Unpacks the arguments. If the bundle is missing, the fields keep their Java defaults. The
     * presenter and contact actions are created here, before any view exists, and receive this
     * fragment as their view only in onViewCreated.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Any value that is not a UserRelationVO is cast to UserObjectVO, which matches the
            // two types newInstance writes.
            Object userObject = Parcels.unwrap(args.getParcelable("user"));
            if (userObject != null) {
                if (userObject instanceof UserRelationVO) {
                    user = ((UserRelationVO) userObject).toUserRelation();
                } else {
                    user = ((UserObjectVO) userObject).toUserObject();
                }
            }
            BinderObjectVO boardObjectVO = (BinderObjectVO) Parcels.unwrap(args.getParcelable("BinderObjectVO"));
            boardObject = boardObjectVO != null ? boardObjectVO.toBinderObject() : null;
            hideChatMeet = args.getBoolean("hide_chat_meet", false);
            hideEditButton = args.getBoolean("hide_edit_button", false);
            hideChangePassword = args.getBoolean("hide_change_password", true);
        }

        userPresenter = new PresencePresenterImpl(user);
        contactActions = new TeamDetailPage();
        contactActions.setData(user);
        // The view model is scoped to this fragment through the app's factory, so its LiveData
        // outlives view recreation.
        viewModel = ViewModelProviders.of(this, AppViewModelFactory.getInstance2(AppContext.getInstance().getApplication())).get(BinderMembersViewModel.class);
        // Runs only when a board argument was supplied, since its object id is needed.
        if (boardObject != null) {
            viewModel.stopObservingBinder(boardObject.getObjectId());
        }
    }

    /**
     * Removing the pending poll first keeps presenceExpiryTask from calling refreshPresence on a
     * presenter that cleanup has already torn down. Both helpers were already detached in
     * onDestroyView, which runs before this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(presenceExpiryTask);
        userPresenter.cleanup();
        contactActions.cleanup();
    }

    /**
     * Detaching keeps presenter callbacks from touching views that no longer exist. The presenter
     * and contact actions survive and are attached again in the next onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        userPresenter.detachView();
        contactActions.detachView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_profile_detail, container, false);
    }

    /**
     * Looks up and wires every view field first and attaches the presenter and contact actions
     * last. Any callback arriving from them therefore finds the fields already set.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        Toolbar toolbar = view.findViewById(R.id.profile_detail_toolbar);
        // The toolbar becomes the host's action bar with an up arrow and no title.
        // setHasOptionsMenu is what routes the home item to onOptionsItemSelected.
        if (activity != null) {
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {

                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }
        sharedConversationList = view.findViewById(R.id.share_conversation_list);
        FixedLinearLayoutManager linearLayoutManager = new FixedLinearLayoutManager(getContext());
        sharedConversationList.setLayoutManager(linearLayoutManager);
        // Tapping a shared conversation opens that binder's chat from the host activity.
        sharedConversationAdapter = new EvmeTroAdapter(new EvmeTroAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, UserBinder binder) {
                new OpenChat(getHostActivity(), null).open(binder);
            }
        });
        sharedConversationList.setAdapter(sharedConversationAdapter);

        viewAllGroup = view.findViewById(R.id.view_all_group);
        viewAllButton = view.findViewById(R.id.view_all);
        viewAllButton.setOnClickListener(this);
        sharedConversationTitle = view.findViewById(R.id.share_conversation_title);
        emptyLayout = view.findViewById(R.id.empty_layout);
        coverView = view.findViewById(R.id.profile_detail_avatar);
        nameView = view.findViewById(R.id.profile_detail_name);
        userIdItem = view.findViewById(R.id.profile_detail_misc_user_id);
        titleView = view.findViewById(R.id.profile_detail_title);
        companyView = view.findViewById(R.id.profile_detail_company);
        callGroup = view.findViewById(R.id.profile_detail_misc_call_group);

        callButton = view.findViewById(R.id.profile_detail_misc_call);
        // If a meet is already running, the floating meet goes full screen instead of a new one
        // starting. Otherwise contactActions may consume the click (notifyCallClicked returns
        // true), and if it does not, the flow is chosen by canExport. When export is allowed,
        // CallNowFragment opens with a one-person invitee list and an editable topic. When it is
        // not, the meet starts at once with the same topic. The topic joins both first names with
        // "+": current user Ann and profile user Bob give the _Meet string formatted with
        // "Ann+Bob".
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LiveMeetManager.isMeetInProgress()) {
                    FloatingMeetManager.getInstance().switchToFullScreen();
                } else {
                    if (contactActions != null && contactActions.notifyCallClicked()) {
                        return;
                    }
                    if (SessionManager.getInstance().getChatManager().canExport()) {
                        Bundle bundle = new Bundle();
                        List<UserObjectVO> invitees = new ArrayList<>();
                        UserObjectVO userVO = new UserObjectVO();
                        userVO.copyFrom(user);
                        invitees.add(userVO);
                        bundle.putParcelable("invitees", Parcels.wrap(invitees));
                        bundle.putString("arg_default_meet_topic", AppContext.getFormattedString(R.string._Meet, ProfileInteractorImpl.getInstance().getBinderInfo().getFirstName() + "+" + user.getFirstName()));
                        bundle.putBoolean("is_show_call_topic", true);
                        DimenUtil.startStackFragment(getContext(), MXStackActivity.class, CallNowFragment.class, bundle);
                    } else {
                        String meetTopic = AppContext.getFormattedString(R.string._Meet, ProfileInteractorImpl.getInstance().getBinderInfo().getFirstName() + "+" + user.getFirstName());
                        contactActions.startMeet(meetTopic);
                    }
                }
            }
        });

        externalBadge = view.findViewById(R.id.profile_detail_external_badge);
        externalText = view.findViewById(R.id.profile_detail_external_text);

        chatButton = view.findViewById(R.id.profile_detail_misc_chat);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactActions.startChat(false);
            }
        });

        presenceView = view.findViewById(R.id.profile_detail_presence_status);
        presenceGroup = view.findViewById(R.id.profile_detail_presence_group);
        // Initial visibility from config alone. showPresence recomputes it once presence data
        // arrives.
        boolean showPresences = AppConfig.isPresenceEnabled();
        presenceGroup.setVisibility(showPresences ? View.VISIBLE : View.GONE);

        presenceMsgGroup = view.findViewById(R.id.profile_detail_presence_msg_group);
        // Hidden until showPresence decides whether there is an out-of-office time or a custom
        // message to show.
        presenceMsgGroup.setVisibility(View.GONE);
        presenceOooTime = view.findViewById(R.id.profile_detail_presence_ooo_time);
        presenceMsg = view.findViewById(R.id.profile_detail_presence_msg);

        contactInfoTitle = view.findViewById(R.id.contact_info_title);
        contactInfoDivider = view.findViewById(R.id.contact_info_divider);

        emailItem = view.findViewById(R.id.profile_detail_misc_email);
        // The subtitle is tinted with the theme's primary color. The email row opens sendEmail and
        // the phone row dialPhone, while the extension row gets no click handler.
        emailItem.setSubtitleTextColor(MaterialColors.getColor(emailItem, R.attr.colorPrimary));
        emailItem.setOnClickListener(v -> sendEmail(v));

        phoneItem = view.findViewById(R.id.profile_detail_misc_phone);
        phoneItem.setIcon(R.drawable.ic_phone);
        phoneItem.setSubtitleTextColor(MaterialColors.getColor(emailItem, R.attr.colorPrimary));
        phoneItem.setOnClickListener(v -> dialPhone(v));
        phoneExtItem = view.findViewById(R.id.profile_detail_misc_phone_ext);
        phoneExtItem.setIcon(R.drawable.ic_phone_ext);

        editButton = view.findViewById(R.id.profile_detail_edit);
        // 20dp converted to pixels for the current screen density.
        int gap = DimenUtil.dpToPx(getContext(), 20.0f);
        editButton.setPadding(gap, gap, gap, gap);
        // Edit is offered only on one's own profile and only when the caller did not ask to hide
        // it.
        if (user.isMyself() && !hideEditButton) {
            editButton.show();
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEdit();
                    }
                }
            });
        } else {
            editButton.hide();
        }
        // This section is wired only for one's own profile with password change not hidden. When
        // it is skipped, changePasswordItem, generalSettingsView and editWelcomeItem stay null,
        // which refreshCallButton guards against. The password row and its label are hidden for
        // users who have an SSO option.
        if (user.isMyself() && !hideChangePassword) {
            View accountSecurityLabel = view.findViewById(R.id.tv_account_security);
            changePasswordItem = view.findViewById(R.id.item_change_password);
            boolean showAccountSecurity = !SessionUtils.hasSsoOption(user);
            accountSecurityLabel.setVisibility(showAccountSecurity ? View.VISIBLE : View.GONE);
            changePasswordItem.setVisibility(showAccountSecurity ? View.VISIBLE : View.GONE);
            changePasswordItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
                    startActivity(intent);
                }
            });

            generalSettingsView = view.findViewById(R.id.tv_general_settings);
            editWelcomeItem = view.findViewById(R.id.item_edit_welcome_msg);
            // Called only after both generalSettingsView and editWelcomeItem are found, since
            // refreshCallButton does nothing while either is null.
            refreshCallButton();
            editWelcomeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BinderNavigator.navigateToActivityClass(getHostActivity(), InvitationMessageFragment.class, null);
                }
            });
        }
        backupUserHint = view.findViewById(R.id.profile_detail_presence_backup_user_hint);
        backupUserDivider = view.findViewById(R.id.profile_detail_presence_backup_user_divider);
        backupUserView = view.findViewById(R.id.backup_user_view_profile_detail);

        // Attaching is the last step. Shared binders are loaded only for other users, and
        // showUserBinders also returns early on one's own profile.
        userPresenter.attachView(this);
        contactActions.attachView(this);
        if (!user.isMyself()) {
            contactActions.loadUserBinders();
        }
    }

    /**
     * Compares the board owner's id with the user's id. The board must have a non-null owner.
     */
    private boolean isOwner(Binder2 object, UserBase user) {
        return object.getOwner().getUserId().equals(user.getUserId());
    }

    private void setExternalBadgeVisibility(int visibility) {
        externalBadge.setVisibility(visibility);
        externalText.setVisibility(visibility);
    }

    private void setTitleAndCompanyVisibility(int visibility) {
        titleView.setVisibility(visibility);
        companyView.setVisibility(visibility);
    }

    /**
     * Renders everything from the user field.
     */
    @Override
    public void updateState(UserBase userVO) {
        CoverHelper.showUserCover(coverView, user, false);
        nameView.setText(UserNameUtil.getNameOrDefault(user));
        setExternalBadgeVisibility(SessionUtils.isPendingMember(user) ? View.VISIBLE : View.GONE);
        // Admin-type users show neither title nor company. Otherwise both are made visible and
        // then each is hidden again on its own when its text is empty.
        if (user.isAdminType()) {
            setTitleAndCompanyVisibility(View.GONE);
        } else {
            setTitleAndCompanyVisibility(View.VISIBLE);
            String jobTitle = user.getTitle();
            titleView.setText(jobTitle);
            titleView.setVisibility(TextUtils.isEmpty(jobTitle) ? View.GONE : View.VISIBLE);

            String company = user.getBrandName();
            companyView.setText(company);
            companyView.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);
        }
        // The chat/call group is hidden for one's own or a disabled profile, and when chat/meet is
        // hidden by the caller and also not visible per the current user's binder info. Otherwise
        // each button follows its own capability, and the group is hidden only when neither is
        // available.
        if (user.isMyself() || (hideChatMeet && !ProfileInteractorImpl.getInstance().getBinderInfo().isChatMeetVisible()) || user.isDisabled()) {
            callGroup.setVisibility(View.GONE);
        } else {
            final boolean canChat = contactActions.canOpenBinder();
            final boolean canCall = contactActions.isMeetAvailable();
            if (!canChat && !canCall) {
                callGroup.setVisibility(View.GONE);
            } else {
                callGroup.setVisibility(View.VISIBLE);
                chatButton.setVisibility(canChat ? View.VISIBLE : View.GONE);
                callButton.setVisibility(canCall ? View.VISIBLE : View.GONE);
                callButton.setEnabled(true);
                chatButton.setEnabled(true);
            }
        }
        // A contact row shows only when canSeeEntity holds and its value is non-empty, and the
        // user-id row also needs the current user to be an admin. Subtitles are set even on hidden
        // rows. Example: email present, phone and extension empty, not an admin gives only the
        // email row, plus the section title and divider.
        boolean canSeeEmail = false;
        boolean canSeePhoneNumber = false;
        boolean canSeeExtension = false;
        boolean canSeeId = false;
        boolean canSeeEntity = SessionUtils.canSeeEntity(user);

        String email = SessionUtils.getContactIdentifier(user);
        if (canSeeEntity && !TextUtils.isEmpty(email)) {
            canSeeEmail = true;
        }
        emailItem.setSubtitle(email);
        emailItem.setVisibility(canSeeEmail ? View.VISIBLE : View.GONE);

        // The row shows the formatted number, while dialPhone dials the unformatted value from
        // SessionUtils.getDisplayName.
        String phoneNumber = PhoneFormatter.formatPhoneNumber(SessionUtils.getDisplayName(user));
        if (canSeeEntity && !TextUtils.isEmpty(phoneNumber)) {
            canSeePhoneNumber = true;
        }
        phoneItem.setSubtitle(phoneNumber);
        phoneItem.setVisibility(canSeePhoneNumber ? View.VISIBLE : View.GONE);

        String extensionPhoneNumber = user.getExtensionPhoneNumber();
        if (canSeeEntity && !TextUtils.isEmpty(extensionPhoneNumber)) {
            canSeeExtension = true;
        }
        phoneExtItem.setSubtitle(extensionPhoneNumber);
        phoneExtItem.setVisibility(canSeeExtension ? View.VISIBLE : View.GONE);

        String userId = user.getDisplayId();
        if (canSeeEntity && SessionUtils.isAdminUser() && !TextUtils.isEmpty(userId)) {
            canSeeId = true;
        }
        userIdItem.setSubtitle(userId);
        userIdItem.setVisibility(canSeeId ? View.VISIBLE : View.GONE);

        // The title and divider show when at least one of the four rows is visible.
        boolean showContactAction = canSeeEmail || canSeePhoneNumber || canSeeExtension || canSeeId;
        contactInfoTitle.setVisibility(showContactAction ? View.VISIBLE : View.GONE);
        contactInfoDivider.setVisibility(showContactAction ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows up to five shared conversations. Example: 8 binders show the first 5 and a "View All"
     * link formatted with 8, while 3 binders show all 3 with no link. A null or empty list shows
     * the title with the empty layout.
     */
    @Override
    public void showUserBinders(List<UserBinder> userBinders) {
        if (user.isMyself()) return;

        if (userBinders != null && !userBinders.isEmpty()) {
            if (sharedConversationTitle != null) {
                sharedConversationTitle.setVisibility(View.VISIBLE);
            }
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.GONE);
            }
            if (userBinders.size() > 5) {
                // subList returns a view backed by the caller's list, not a copy.
                sharedConversationAdapter.setSourceBinders(userBinders.subList(0, 5));
                if (viewAllButton != null) {
                    viewAllButton.setText(AppContext.getFormattedString(R.string.View_All_x, userBinders.size()));
                }
                if (viewAllGroup != null) {
                    viewAllGroup.setVisibility(View.VISIBLE);
                }
            } else {
                sharedConversationAdapter.setSourceBinders(userBinders);
                if (viewAllGroup != null) {
                    viewAllGroup.setVisibility(View.GONE);
                }

            }
            sharedConversationAdapter.notifyDataSetChanged();
        } else {
            if (sharedConversationTitle != null) {
                sharedConversationTitle.setVisibility(View.VISIBLE);
            }
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            if (viewAllGroup != null) {
                viewAllGroup.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData presenceInfo) {
        // The log prints an empty string for null input.
        Log.d(TAG, "showPresenceInfo(), {}", presenceInfo == null ? "" : presenceInfo.toString());
        // Stored before the null check, so null input also clears what the member observer uses.
        this.presenceInfo = presenceInfo;
        if (presenceInfo == null)
            return;

        boolean presenceEnabled = AppConfig.isPresenceEnabled();
        boolean presenceRestricted = AppConfig.isPresenceRestricted();
        // Equivalent to: presence enabled, and either unrestricted or status 400.
        presenceGroup.setVisibility((presenceEnabled && !presenceRestricted) || (presenceEnabled && presenceRestricted && presenceInfo.status == 400) ? View.VISIBLE : View.GONE);
        // Notifiable presence shows its status with the formatted access time and schedules a
        // re-poll at the expiry delay. Any earlier post is removed first, and a negative delay
        // schedules nothing. Other presence shows its custom title when customized, or null
        // otherwise.
        if (presenceInfo.isNotifiable()) {
            presenceView.applyStatus(presenceInfo.status, PresenceUtils.formatAccessedTime(presenceInfo.accessedTime), presenceInfo.type);
            handler.removeCallbacks(presenceExpiryTask);
            long delay = PresenceUtils.getExpiryDelay(presenceInfo.accessedTime);
            if (delay >= 0)
                handler.postDelayed(presenceExpiryTask, delay);
        } else {
            presenceView.applyStatus(presenceInfo.status, presenceInfo.isCustomized ? presenceInfo.title : null, presenceInfo.type);
        }

        // For status 400, endTime 0 gives the "From" text with the start time. A positive endTime
        // whose formatted text differs from the start gives "start - end". Anything else, such as
        // both times formatting to the same string, shows the start alone.
        if (presenceInfo.status == 400) {
            presenceMsgGroup.setVisibility(View.VISIBLE);

            String start = PresenceUtils.formatTime(presenceInfo.startTime);
            String end = PresenceUtils.formatTime(presenceInfo.endTime);

            String str;
            if (presenceInfo.endTime == 0) {
                str = AppContext.getFormattedString(R.string.From_date, start);
            } else if (presenceInfo.endTime > 0 && !start.equals(end)) {
                str = start + " - " + end;
            } else {
                str = start;
            }
            presenceOooTime.setVisibility(View.VISIBLE);
            presenceOooTime.setText(str);

            // A non-negative index selects a default title from PresenceMessage. A negative one
            // falls back to the free-text message. Either way an empty result hides the text view.
            if (presenceInfo.index >= 0) {
                String text = PresenceMessage.getDefaultTitle(presenceInfo.index);
                if (TextUtils.isEmpty(text)) {
                    presenceMsg.setVisibility(View.GONE);
                } else {
                    presenceMsg.setText(text);
                    presenceMsg.setVisibility(View.VISIBLE);
                }
            } else {
                if (!TextUtils.isEmpty(presenceInfo.message)) {
                    presenceMsg.setText(presenceInfo.message);
                    presenceMsg.setVisibility(View.VISIBLE);
                } else {
                    presenceMsg.setVisibility(View.GONE);
                }
            }
        } else if (presenceInfo.isCustomized && !TextUtils.isEmpty(presenceInfo.message)) {
            presenceMsgGroup.setVisibility(View.VISIBLE);
            presenceOooTime.setVisibility(View.GONE);
            presenceMsg.setVisibility(View.VISIBLE);
            presenceMsg.setText(presenceInfo.message);
        } else {
            presenceMsgGroup.setVisibility(View.GONE);
        }

        // Runs on every non-null presence update, since the status and presence.extra both feed
        // the backup-row checks.
        updateBackupUser(presenceInfo);
    }

    /**
     * Opens the call screen with the peer wrapped as a UserImpl under "call_peer_user".
     */
    @Override
    public void showMeetStarted(UserBase userVO) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new UserImpl(userVO));
        BinderNavigator.navigateToCall(getContext(), null, bundle);
    }

    /**
     * Sets the general-settings label and welcome-message row by whether the current user is an
     * org admin. It does nothing unless both views were found in onViewCreated and this is one's
     * own profile.
     */
    @Override
    public void refreshCallButton() {
        if (editWelcomeItem != null && generalSettingsView != null && user != null && user.isMyself()) {
            generalSettingsView.setVisibility(ProfileInteractorImpl.getInstance().getBinderInfo().isOrgAdmin() ? View.VISIBLE : View.GONE);
            editWelcomeItem.setVisibility(ProfileInteractorImpl.getInstance().getBinderInfo().isOrgAdmin() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Leaves the screen only when chat/meet was not hidden by the caller and a listener is set.
     */
    @Override
    public void showRelationDeleted() {
        if (listener != null) {
            if (!hideChatMeet) {
                listener.onBack();
            }
        }
    }

    /**
     * Only the "view all" link is registered with this listener.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.view_all) {
            if (listener != null) {
                listener.onViewAll();
            }
        }
    }

    /**
     * Observers use this fragment as owner and are removed in onStop. REQUESTING shows progress.
     * COMPLETED hides it, broadcasts action_back_to_chat_stream and finishes the host activity.
     * FAILED hides it and shows an error alert. Each member-list emission re-runs updateBackupUser
     * with the last presence.
     */
    @Override
    public void onStart() {
        super.onStart();
        viewModel.getInviteState().observe(this, (Resource<Boolean> resource) -> {
            Resource.Status status = resource.getStatus();
            if (status == Resource.Status.REQUESTING) {
                showProgress();
            } else if (status == Resource.Status.COMPLETED) {
                hideProgress();
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("action_back_to_chat_stream"));
                requireActivity().finish();
            } else if (status == Resource.Status.FAILED) {
                hideProgress();
                UiUtils.showErrorAlert(getHostActivity(), null);
            }
        });
        viewModel.getAllMembers().observe(this, users -> {
            if (presenceInfo != null) {
                updateBackupUser(presenceInfo);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the observers added in onStart, which adds them again on the next start.
        viewModel.getInviteState().removeObservers(this);
        viewModel.getAllMembers().removeObservers(this);
    }

    /**
     * The listener is held only in this field and is not saved in the arguments, so a recreated
     * fragment has none until the host sets it again.
     */
    public void setDetailListener(ProfileDetailListener listener) {
        this.listener = listener;
    }

    @Override
    public void showMeetPreparing() {
        // The progress HUD is shown on the host activity with the "Connecting" string.
        ProgressHudManager.showProgress(getHostActivity(), getString(R.string.Connecting));
    }

    @Override
    public void showMeetError() {
        DimenUtil.showMeetErrorAlert(getContext());
    }

    /**
     * Opens a mailto: URI with the contact identifier, and does nothing when no installed activity
     * can handle it.
     */
    private void sendEmail(View v) {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + SessionUtils.getContactIdentifier(user)));
        if (DimenUtil.isIntentResolvable(getHostActivity(), emailIntent)) {
            startActivity(emailIntent);
        }
    }

    /**
     * Opens the dialer with a tel: URI. As with email, the intent starts only when some activity
     * can resolve it.
     */
    private void dialPhone(View v) {
        final Intent emailIntent = new Intent(Intent.ACTION_DIAL);
        emailIntent.setData(Uri.parse("tel:" + SessionUtils.getDisplayName(user)));
        if (DimenUtil.isIntentResolvable(getHostActivity(), emailIntent)) {
            startActivity(emailIntent);
        }
    }

    /**
     * The home item is always consumed, even with no listener set. Other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int menuItemId = item.getItemId();
        if (android.R.id.home == menuItemId) {
            if (listener != null) {
                listener.onBack();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }
}
