/*
 * Runs the settings screen for one conversation binder read from the fragment arguments. The
 * screen has a collapsing header with a cover or avatar, notification, pin and email rows, member,
 * guest and bot lists, and leave, delete, duplicate and report buttons. onCreate builds the
 * presenter, adapters and view model, and onViewCreated finds the views and then attaches itself
 * as the presenter's view. The MemberListView2 callbacks, such as showLoading, hideLoading,
 * showSections and showMemberList, then fill these views and show or hide them. User actions go to
 * the presenter (rename, leave, delete, remove, notification level), to a
 * ConversationSettingsListener set by the host, or, for adding and removing members, to
 * client-delegate listeners when those exist. Confirmation dialogs are told apart by their tag in
 * onClickPositive, and a Binder2 holding only the board id is shared by the view model, profile
 * intents and the assignment checks.
 */
package conversation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.chat.ChatStatusViewModel;
import com.belrazo.binder.ui.chat.MessageStatusView;
import com.belrazo.binder.ui.chat.SingleInstanceViewModelFactory;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import config.AppConfig;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.chat.DuplicateConversationActivity;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.sdk.chat.impl.ChatMemberImpl;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import core.AppContext;
import app.board.BinderFeatures;
import app.board.SessionManager;
import app.board.UserRelationManager;
import app.callback.ProfileInteractorImpl;
import app.config2.ConfigManager;
import app.deeplink.SessionUtils;
import livechat.MEPClientDelegate;
import members.PinFragment;
import app.binder.model.BoardUser;
import org.parceler.Parcels;
import app.util.BinderActionUtil;
import app.util.BinderUtil2;
import app.util.SoftKeyboardListener;
import app.util.UserNameUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as MemberListView2 for its presenter. It also fades the cover masks as the app bar scrolls,
 * handles the toolbar back and edit clicks, and receives resend and invite clicks from the
 * pending-client status view.
 */
public class ConversationSettingsFragment extends BaseFragment
        implements MemberListView2, AppBarLayout.OnOffsetChangedListener, View.OnClickListener,
        MessageStatusView.MessageStatusListener {

    private static final String LOG_TAG = ConversationSettingsFragment.class.getSimpleName();

    /**
     * Host callback for navigation and member actions. It stays null until setSettingsListener is
     * called, and every use checks for null, so actions routed here do nothing without it.
     */
    private ConversationSettingsListener settingsListener = null;
    /**
     * Declared with the MiniMiviBexPresenter type but created in onCreate as a
     * ConversationSettingsPresenter. It is detached in onDestroyView and cleaned up in onDestroy.
     */
    private MiniMiviBexPresenter presenter;
    private AppBarLayout appBarLayout;
    private AppCompatImageView backButton;
    private AppCompatImageView editButton;
    private MXCoverView coverView;
    private MXCoverView avatarView;
    private MXCoverView toolbarCoverView;
    private MXCoverView toolbarAvatarView;
    private TextView nameText;
    private View memberBadge;
    private TextView memberBadgeText;
    private View notificationGroup;
    private View emailGroup;
    private TextView pinText;

    private View membersMoreGroup;
    private TextView memberCountText;
    private RecyclerView membersRecycler;
    private View membersMoreButton;
    private MemberListAdapter memberAdapter;
    /**
     * Full member list from the last showSections call, handed to onOpenMemberList by the more
     * button, while the adapter shows at most the first five.
     */
    private final List<BoardUser> members = new ArrayList<>();

    private TextView guestCountText;
    private RecyclerView guestsRecycler;
    private View guestsMoreButton;
    private MemberListAdapter guestAdapter;
    /**
     * Full guest list from the last showSections call; it is empty when that call passed null
     * guests.
     */
    private final List<BoardUser> guests = new ArrayList<>();
    private View guestGroup;
    private ExtendedFloatingActionButton addMembersButton;
    private TextView canAddGuestInfoText;

    private MaterialButton leaveButton;
    private MaterialButton duplicateButton;

    private SoftKeyboardListener keyboardObserver;
    /**
     * Scroll position saved when the soft keyboard appears and scrolled back to when it hides.
     */
    private int savedScrollOffset = 0;
    private NestedScrollView scrollView;
    private MaterialButton deleteButton;

    /**
     * These two masks sit over the expanded and collapsed header, and onOffsetChanged recolours
     * them with an alpha derived from the scroll offset.
     */
    private View expandCoverMask;
    private View collapseCoverMask;
    private View collapseGroup;

    /**
     * Conversation read from the user_binder argument in onCreate; most of the view logic
     * dereferences it.
     */
    private UserBinder binder;
    /**
     * Resolved from R.color.mxWhite in onCreate; its red, green and blue parts are reused with
     * changing alpha for both header masks.
     */
    private int baseColor;
    private GestureDetector gestureDetector;

    private TextView notificationText;
    private TextView botCountText;
    private View buttonsDivider;
    private RecyclerView botsRecycler;
    private MemberListAdapter botAdapter;
    private View botGroup;
    private MessageStatusView inviteHelper;
    private View pendingClientLayout;
    private ChatStatusViewModel viewModel;

    /**
     * Chat manager taken from SessionManager in onCreate. Its binder listener refreshes the leave
     * and delete buttons, and its canStartChat result also gates delete.
     */
    private BinderFeatures sessionManager;

    /**
     * Added in onCreate and removed in onDestroy, so any change the chat manager reports while the
     * fragment lives reruns hideLoading.
     */
    private final BinderFeatures.BinderListener binderListener = () -> refreshActionButtons();

    /**
     * Only a single tap is acted on, by opening the notification context menu; every other gesture
     * returns false or does nothing.
     */
    private final GestureDetector.OnGestureListener gestureListener =
            new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(@NonNull MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(@NonNull MotionEvent e) {}

                @Override
                public boolean onSingleTapUp(@NonNull MotionEvent e) {
                    // From API 24 the context menu can be anchored at the touch point; older
                    // versions open it at the default position.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        notificationGroup.showContextMenu(e.getX(), e.getY());
                    } else {
                        notificationGroup.showContextMenu();
                    }

                    return true;
                }

                @Override
                public boolean onScroll(
                        @NonNull MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(@NonNull MotionEvent e) {}

                @Override
                public boolean onFling(
                        @NonNull MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            };

    /**
     * Passes every touch on the notification row to the gesture detector and returns true. Because
     * the event is consumed here, the row's own click and long-click handling never run, and the
     * menu opens on a single tap instead.
     */
    private final View.OnTouchListener touchListener =
            new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {

                    gestureDetector.onTouchEvent(event);

                    return true;
                }
            };

    /**
     * Registered when the fragment is constructed, as the Activity Result API requires
     * registration before the fragment is started. showHeader launches it and
     * onResendInvitationResult reads what comes back.
     */
    private final ActivityResultLauncher<Intent> resendInvitationLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onResendInvitationResult(result));

    /**
     * Closes the host activity when a local broadcast with the action action_back_to_chat_stream
     * arrives. It is registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver actionReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("action_back_to_chat_stream".equals(intent.getAction())) {
                        getHostActivity().finish();
                    }
                }
            };
    /**
     * Cached result of BinderUtil2.canAddBinderMember. It is null until the first
     * updateAddMemberView call and reused after that for the fragment's lifetime.
     */
    private Boolean canAddUserInChat = null;
    /**
     * Binder2 that carries only the board id. It keys the ChatStatusViewModel and is passed to
     * profile intents, BinderActionUtil.isAssignedToUser and the multi-select branch of
     * canManageMembers.
     */
    private Binder2 binderEntity;

    @Nullable
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.mep_fragment_conversation_settings, container, false);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Together with onStart and onHiddenChanged, this keeps the presenter's visible flag in
        // step with whether the screen can be seen.
        presenter.setVisible(isVisibleToUser);
    }

    @Override
    public void onResendClick(View v) {
        // Shows sending progress on the status view first, then lets the presenter act on the
        // clicked view.
        if (inviteHelper != null) {
            inviteHelper.setSendingProgress();
        }
        if (presenter != null) {
            presenter.attachHeader(v);
        }
    }

    @Override
    public void onInviteClick(View v) {
        // For an owner view the click is only logged: no progress is shown and the presenter is
        // not called.
        if (presenter != null && presenter.isOwnerView()) {
            Log.i(LOG_TAG, "onSendInvitation: notify callback");
            return;
        }

        if (inviteHelper != null) {
            inviteHelper.setSendingProgress();
        }
        if (presenter != null) {
            presenter.attachFooter(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is added before anything else so button refreshes from the chat manager are
        // not missed; onDestroy removes it.
        sessionManager = SessionManager.getInstance().getChatManager();
        sessionManager.addListener(binderListener);

        IntentFilter intentFilter = new IntentFilter("action_back_to_chat_stream");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(actionReceiver, intentFilter);
        // binder stays null when the arguments are missing or hold another type. The lines below
        // dereference it, so the fragment must be created with a UserBinderVO under user_binder.
        Bundle arguments = getArguments();
        if (arguments != null) {
            Parcelable parcelable = arguments.getParcelable("user_binder");
            Object entity = Parcels.unwrap(parcelable);
            if (entity instanceof UserBinderVO) {
                binder = ((UserBinderVO) entity).toUserBinder();
            }
        }

        // The presenter and all three adapters must exist before onViewCreated, which binds the
        // adapters to their lists and reads presenter state.
        presenter = new ConversationSettingsPresenter();
        presenter.setBinder(binder);
        memberAdapter = new MemberListAdapter(getContext(), binder);
        guestAdapter = new MemberListAdapter(getContext(), binder);
        botAdapter = new MemberListAdapter(getContext(), binder);

        baseColor = getResources().getColor(R.color.mxWhite);
        binderEntity = new Binder2();
        binderEntity.setObjectId(binder.getBoardId());
        // The model is scoped to the host activity and made through a factory built around
        // ChatStatusViewModel.getInstance(binderEntity). Other fragments of the same activity that
        // ask for this class therefore get the same object.
        SingleInstanceViewModelFactory factory =
                new SingleInstanceViewModelFactory(ChatStatusViewModel.getInstance(binderEntity));
        viewModel = ViewModelProviders.of(getHostActivity(), factory).get(ChatStatusViewModel.class);
        viewModel.acquire();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getHostActivity();

        // Without a host activity the toolbar is not installed and the options menu is not turned
        // on.
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.conversation_settings_toolbar);
            // The bar's own title and up button are turned off; the name is shown in nameText, and
            // back is handled by backButton through onClick.
            toolbar.setTitle(null);
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                this.setHasOptionsMenu(true);
            }
        }

        coverView = view.findViewById(R.id.conversation_settings_cover);
        avatarView = view.findViewById(R.id.conversation_settings_avatar);

        toolbarCoverView = view.findViewById(R.id.cover_conversation_settings_toolbar);
        toolbarAvatarView = view.findViewById(R.id.avatar_conversation_settings_toolbar);

        appBarLayout = view.findViewById(R.id.abl_conversation_settings);
        appBarLayout.addOnOffsetChangedListener(this);
        backButton = view.findViewById(R.id.iv_conversation_settings_toolbar_back);
        editButton = view.findViewById(R.id.iv_conversation_settings_toolbar_edit);
        backButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        expandCoverMask = view.findViewById(R.id.v_conversation_settings_expand_cover_mask);
        collapseCoverMask = view.findViewById(R.id.v_conversation_settings_collapse_cover_mask);
        collapseGroup = view.findViewById(R.id.fl_conversation_settings_collapse_group);
        nameText = view.findViewById(R.id.conversation_settings_name);
        memberBadge = view.findViewById(R.id.conversation_settings_member_badge);
        memberBadgeText = view.findViewById(R.id.conversation_settings_member_badge_text);
        notificationGroup = view.findViewById(R.id.conversation_settings_notification_group);
        // Initial visibility only: showEmptyView recomputes it later and treats external users
        // separately.
        notificationGroup.setVisibility(AppConfig.isChatEnabled() ? View.GONE : View.VISIBLE);
        // The detector is created before the touch listener is attached, because that listener
        // calls it on every event.
        gestureDetector = new GestureDetector(notificationGroup.getContext(), gestureListener);
        notificationGroup.setOnTouchListener(touchListener);
        // Registering the row lets showContextMenu build its items through onCreateContextMenu.
        registerForContextMenu(notificationGroup);
        pinText = view.findViewById(R.id.conversation_settings_pin_text);
        // The pin row is shown only when presenter.isMyself3() holds.
        view.findViewById(R.id.conversation_settings_pin_group)
                .setVisibility(presenter.isMyself3() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.conversation_settings_pin_group)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putString("binderId", binder.getBoardId());
                                // The from-timeline flag is copied from this fragment's arguments,
                                // defaulting to false when it is absent.
                                if (getArguments() != null) {
                                    bundle.putBoolean(
                                            "extra_arg_is_from_timeline",
                                            getArguments().getBoolean("extra_arg_is_from_timeline", false));
                                }
                                DimenUtil.startFragment(
                                        getHostActivity(),
                                        BinderNavigator.getActivityClass(8),
                                        PinFragment.class.getName(),
                                        bundle,
                                        PinFragment.class.getSimpleName());
                            }
                        });
        notificationText = view.findViewById(R.id.conversation_settings_notification_text);
        emailGroup = view.findViewById(R.id.conversation_settings_email_group);
        // The email row is hidden, with no click handler, unless the presenter allows it.
        if (presenter.canShowEmail()) {
            emailGroup.setVisibility(View.VISIBLE);
            emailGroup.setOnClickListener(view1 -> onEmailClicked(view1));
        } else {
            emailGroup.setVisibility(View.GONE);
        }
        memberCountText = view.findViewById(R.id.conversation_settings_member_count);
        membersRecycler = view.findViewById(R.id.conversation_settings_members);
        membersRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        membersRecycler.setNestedScrollingEnabled(false);

        membersRecycler.setAdapter(memberAdapter);

        guestCountText = view.findViewById(R.id.conversation_settings_guest_count);
        guestsRecycler = view.findViewById(R.id.conversation_settings_guest);
        guestsRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        guestsRecycler.setNestedScrollingEnabled(false);
        guestsRecycler.setAdapter(guestAdapter);
        memberAdapter.setListener(
                new MemberListAdapter.MemberClickListener() {

                    @Override
                    public void onMemberClick(@NonNull BoardUser member) {
                        // Team entries open the team profile at once; the checks below apply only
                        // to individual users.
                        if (member.isTeamUser()) {
                            startActivity(
                                    TeamProfileDetailsActivity.createIntent(getHostActivity(), member.getTeam()));
                        } else {
                            // Deactivated or deleted users, and every user when the profile page
                            // is turned off in config, get no profile screen.
                            if (member.isDeactivated() || member.isBoardUserDeleted()) {
                                return;
                            }

                            if (!ConfigManager.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
                                return;
                            }

                            // In an inbox conversation, tapping a member with effective access
                            // does nothing.
                            boolean disabled = binder != null && binder.isInbox() && member.isEffectiveAccess();
                            if (disabled) {
                                return;
                            }

                            // The host activity can be gone by the time the click arrives, so the
                            // intent is built only while it exists.
                            FragmentActivity activity = getHostActivity();
                            if (activity == null) {
                                return;
                            }

                            Intent intent =
                                    ProfileDetailsActivity.createBinderIntent(
                                            activity, member, binderEntity, true, true);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onMemberLongClick(@NonNull View view, @NonNull BoardUser member) {
                        FragmentActivity activity = getHostActivity();
                        if (activity == null) {
                            return;
                        }

                        // Member options are offered only when presenter.isMultiSelect() holds.
                        if (!presenter.isMultiSelect()) {
                            return;
                        }

                        PopupMenu menu = new PopupMenu(activity, view);
                        Binder2 binder2 = presenter.getConversation();
                        // The last argument tells MemberMenuBuilder whether the entry is a guest:
                        // false here, true in the guest list.
                        MemberMenuBuilder.addMenuItems(
                                menu.getMenu(), member, binder2.getSelfBoardUser(), binder2, false);

                        // When no option applies to this member the menu is empty and is not
                        // shown.
                        if (menu.getMenu().size() == 0) {
                            return;
                        }

                        menu.setOnMenuItemClickListener(item -> handleMenuItem(member, item));
                        menu.show();
                    }

                    // Unknown item ids are still reported as handled. Resending an invite needs a
                    // settings listener.
                    private boolean handleMenuItem(@NonNull BoardUser member, MenuItem item) {
                        if (item.getItemId() == MENU_ITEM_ID_TRANSFER_OWNERSHIP) {
                            onMemberOptionSelected(member);
                        } else if (item.getItemId() == MENU_ITEM_ID_REMOVE) {
                            removeMember(member);
                        } else if (item.getItemId() == MENU_ITEM_ID_REASSIGN_ACTIONS) {
                            reassignActions(member);
                        } else if (item.getItemId() == MENU_ITEM_ID_RESEND_INVITE
                                && settingsListener != null) {
                            settingsListener.onResendInvite(member);
                        }

                        return true;
                    }
                });
        // Behaves like the member list, except that the inbox effective-access check is absent and
        // menus are built with the guest flag set.
        guestAdapter.setListener(
                new MemberListAdapter.MemberClickListener() {

                    @Override
                    public void onMemberClick(@NonNull BoardUser member) {
                        if (member.isTeamUser()) {
                            startActivity(
                                    TeamProfileDetailsActivity.createIntent(getHostActivity(), member.getTeam()));
                        } else {
                            if (member.isDeactivated() || member.isBoardUserDeleted()) {
                                return;
                            }

                            if (!ConfigManager.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
                                return;
                            }

                            FragmentActivity activity = getHostActivity();
                            if (activity == null) {
                                return;
                            }

                            Intent intent =
                                    ProfileDetailsActivity.createBinderIntent(
                                            activity, member, binderEntity, true, true);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onMemberLongClick(@NonNull View view, @NonNull BoardUser member) {
                        FragmentActivity activity = getHostActivity();
                        if (activity == null) {
                            return;
                        }

                        if (!presenter.isMultiSelect()) {
                            return;
                        }

                        PopupMenu menu = new PopupMenu(activity, view);
                        Binder2 binder2 = presenter.getConversation();
                        MemberMenuBuilder.addMenuItems(
                                menu.getMenu(), member, binder2.getSelfBoardUser(), binder2, true);

                        if (menu.getMenu().size() == 0) {
                            return;
                        }

                        menu.setOnMenuItemClickListener(item -> handleMenuItem(member, item));
                        menu.show();
                    }

                    // Same routing as the member list's handler, including reporting unknown ids
                    // as handled.
                    private boolean handleMenuItem(BoardUser member, MenuItem item) {
                        if (item.getItemId() == MENU_ITEM_ID_TRANSFER_OWNERSHIP) {
                            onMemberOptionSelected(member);
                        } else if (item.getItemId() == MENU_ITEM_ID_REMOVE) {
                            removeMember(member);
                        } else if (item.getItemId() == MENU_ITEM_ID_REASSIGN_ACTIONS) {
                            reassignActions(member);
                        } else if (item.getItemId() == MENU_ITEM_ID_RESEND_INVITE
                                && settingsListener != null) {
                            settingsListener.onResendInvite(member);
                        }
                        return true;
                    }
                });

        membersMoreGroup = view.findViewById(R.id.conversation_settings_members_more_group);
        membersMoreButton = view.findViewById(R.id.conversation_settings_members_more);
        // The more buttons hand the host the full stored lists, not only the five rows shown.
        membersMoreButton.setOnClickListener(this::onMembersMoreClicked);
        guestsMoreButton = view.findViewById(R.id.conversation_settings_guest_more);
        guestsMoreButton.setOnClickListener(this::onGuestsMoreClicked);
        guestGroup = view.findViewById(R.id.conversation_settings_guest_group);

        addMembersButton = view.findViewById(R.id.layout_add_members);
        addMembersButton.setOnClickListener(this::onAddMembersClicked);
        canAddGuestInfoText = view.findViewById(R.id.tv_can_add_guest_info);

        leaveButton = view.findViewById(R.id.conversation_settings_leave);
        leaveButton.setOnClickListener(this::onLeaveClicked);
        deleteButton = view.findViewById(R.id.conversation_settings_delete);
        deleteButton.setOnClickListener(this::onDeleteClicked);
        Button reportButton = view.findViewById(R.id.conversation_settings_report);
        reportButton.setOnClickListener(this::onReportClicked);
        // Shown only when tip-off is enabled; otherwise the button keeps the visibility set in the
        // layout.
        if (ConfigManager.getInstance().isEnabled(R.bool.enable_tip_off)) {
            reportButton.setVisibility(View.VISIBLE);
        }

        scrollView = view.findViewById(R.id.conversation_settings_scroll);
        // Registered on the host activity and removed in onDestroyView, before the scroll view it
        // uses is released.
        keyboardObserver =
                SoftKeyboardListener.register(
                        getHostActivity(),
                        new SoftKeyboardListener.Callback() {
                            @Override
                            public void onKeyboardShow(int keyboardHeight) {
                                // save the scroll Y position
                                savedScrollOffset = scrollView.getScrollY();
                            }

                            @Override
                            public void onKeyboardHide(int keyboardHeight) {
                                // Smooth-scrolls back to the offset saved when the keyboard
                                // opened, undoing any shift the keyboard caused.
                                scrollView.smoothScrollTo(0, savedScrollOffset);
                            }
                        });

        pendingClientLayout = view.findViewById(R.id.layout_pending_client);
        // The status view is bound to the activity-scoped view model and the pending-client
        // layout. The layout is then hidden until setBusy decides whether to show it.
        inviteHelper = new MessageStatusView();
        inviteHelper.bind(
                getHostActivity(), viewModel, pendingClientLayout, binder.getSocialType(), this);
        pendingClientLayout.setVisibility(View.GONE);

        buttonsDivider = view.findViewById(R.id.conversation_settings_buttons_divider);
        // Hidden until updateButtonsVisibility finds at least one visible action button.
        buttonsDivider.setVisibility(View.GONE);
        duplicateButton = view.findViewById(R.id.conversation_settings_duplicate);
        duplicateButton.setOnClickListener(this::onDuplicateClicked);
        botCountText = view.findViewById(R.id.conversation_settings_bot_count);
        botGroup = view.findViewById(R.id.conversation_settings_bot_group);
        botsRecycler = view.findViewById(R.id.conversation_settings_bot);
        botsRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        botsRecycler.setNestedScrollingEnabled(false);
        botsRecycler.setAdapter(botAdapter);

        // Attached last, so every view field the callbacks touch is already assigned if the
        // presenter calls back at once.
        presenter.attachView(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.setVisible(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment reports itself invisible to the presenter, and showing it again
        // reports it visible.
        presenter.setVisible(!hidden);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the keyboard listener and the presenter's view link so neither reaches views that
        // are being released.
        keyboardObserver.removeListener();
        presenter.detachView();
    }

    @Override
    public void onDestroy() {
        // Each link made in onCreate is undone here: presenter cleanup, the chat manager listener
        // and the local broadcast receiver.
        if (presenter != null) {
            presenter.cleanup();
        }
        if (sessionManager != null) {
            sessionManager.removeListener(binderListener);
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    @Override
    public void showLoading() {
        // The edit button is hidden when the presenter reports active or removable, for relation
        // binders, and unless titles can be edited and meet is enabled. Only a visible edit button
        // leads to showRenameDialog.
        if (presenter.isActive()
                || presenter.canRemove()
                || binder.isRelation()
                || !(presenter.canEditTitle() && AppConfig.isMeetEnabled())) {
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
        }
        nameText.setText(presenter.getTitle());
        // Binders with a cover, an active meet, or that are user binders show the avatar views;
        // all others show the cover views. The header and the toolbar always show the same kind.
        if (binder.hasCover() || BinderUtil2.isMeetActive(binder) || UserRelationManager.isUserBinder(binder)) {
            avatarView.setVisibility(View.VISIBLE);
            toolbarAvatarView.setVisibility(View.VISIBLE);
            Binder2 entity = new Binder2();
            entity.setObjectId(binder.getBoardId());
            CoverHelper.showEntityCover(avatarView, entity);
            CoverHelper.showEntityCover(toolbarAvatarView, entity);
            coverView.setVisibility(View.GONE);
            toolbarCoverView.setVisibility(View.GONE);
        } else {
            coverView.setVisibility(View.VISIBLE);
            toolbarCoverView.setVisibility(View.VISIBLE);
            Binder2 entity = new Binder2();
            entity.setObjectId(binder.getBoardId());
            CoverHelper.showEntityCover(coverView, entity);
            CoverHelper.showEntityCover(toolbarCoverView, entity);
            avatarView.setVisibility(View.GONE);
            toolbarAvatarView.setVisibility(View.GONE);
        }
        // The badge needs admin management rights and is never shown for board type 100; its text
        // is also hidden for external users.
        memberBadge.setVisibility(
                SessionUtils.canManageBinderAsAdmin(binder) && !binder.isBoardType100()
                        ? View.VISIBLE
                        : View.GONE);
        memberBadgeText.setVisibility(presenter.isExternal() ? View.GONE : View.VISIBLE);
        // Admin-managed binders read Client and others read internal. Board type 100 replaces this
        // text with where its workflow came from.
        String badgeText =
                getString(SessionUtils.canManageBinderAsAdmin(binder) ? R.string.Client : R.string.internal);
        if (binder.isBoardType100()) {
            ViewGroup.LayoutParams params = memberBadgeText.getLayoutParams();
            params.width = 0;
            memberBadgeText.setLayoutParams(params);
            // For type 100 the label is the instant-flow text, or the template text filled with
            // presenter.getWorkflowName().
            badgeText =
                    presenter.isInstantFlow()
                            ? getString(R.string.via_instant_flow)
                            : getString(R.string.via_template_x, presenter.getWorkflowName());
        }
        memberBadgeText.setText(badgeText);
        // The add button also depends on presenter state, so it is refreshed together with the
        // header.
        updateAddMemberView();
    }

    private void onAddMembersClicked(View view) {
        // A listener from the client delegate takes over adding members when it is set and the
        // binder is known; it gets a null first argument and the board id. Otherwise the host
        // listener receives the presenter's current members.
        ActionListener<String> listener =
                ((MEPClientDelegate) MepClient.getClientDelegate()).getAddChatMemberListener();
        if (listener != null && binder != null) {
            Log.i(LOG_TAG, "callback to third-party for adding chat member");
            listener.onAction(null, binder.getBoardId());
        } else if (settingsListener != null) {
            settingsListener.onInviteMembers(presenter.getMembers());
        }
    }

    private void onEmailClicked(View view) {
        if (settingsListener != null) {
            // Local binders cannot invite by email, so the host is told the permission is denied
            // instead.
            if (binder != null && binder.isLocal()) {
                settingsListener.onPermissionDenied();
            } else {
                settingsListener.onInviteByEmail(presenter.getEmail());
            }
        }
    }

    private void onMembersMoreClicked(View view) {
        if (settingsListener != null) {
            settingsListener.onOpenMemberList(binder, members, false);
        }
    }

    private void onGuestsMoreClicked(View view) {
        if (settingsListener != null) {
            settingsListener.onOpenMemberList(binder, guests, true);
        }
    }

    private void onLeaveClicked(View view) {
        // Leaving is blocked with an explanation when members can be managed here and the current
        // user still has actions assigned in this binder. Otherwise the user confirms in the leave
        // dialog.
        if (canManageMembers()
                && BinderActionUtil.isAssignedToUser(
                        binderEntity, ProfileInteractorImpl.getInstance().getBinderInfo().getUserId())) {
            showLeaveFailedDialog();
        } else {
            showLeaveDialog();
        }
    }

    private void onDeleteClicked(View view) {
        showDeleteDialog();
    }

    private void onReportClicked(View view) {
        SupportActivity.start(getHostActivity(), true);
    }

    private void onDuplicateClicked(View view) {
        duplicateConversation();
    }

    /**
     * Target of binderListener; it only reruns hideLoading so the leave and delete buttons follow
     * chat manager changes.
     */
    private void refreshActionButtons() {
        hideLoading();
    }

    /**
     * Also invoked through refreshActionButtons whenever the chat manager's binder listener fires.
     * Delete also requires canStartChat when a chat manager is present.
     */
    @Override
    public void hideLoading() {
        boolean leavable = presenter.isVisibleToAll();
        boolean deletable = presenter.isPending();
        if (sessionManager != null) {
            deletable = deletable && sessionManager.canStartChat();
        }
        if (leavable || deletable) {
            leaveButton.setVisibility(leavable ? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(deletable ? View.VISIBLE : View.GONE);
        } else {
            leaveButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        // The divider depends on these buttons, so it is recomputed after them.
        updateButtonsVisibility();
    }

    @Override
    public void hideEmptyView() {
        if (presenter.isInvited()) {
            duplicateButton.setVisibility(View.VISIBLE);
        } else {
            duplicateButton.setVisibility(View.GONE);
        }
        // Duplicate is shown only when presenter.isInvited holds, and the divider is recomputed
        // afterwards for the same reason as in hideLoading.
        updateButtonsVisibility();
    }

    @Override
    public void setEditable(boolean editable) {
        // The editable flag becomes the view model's sending state; nothing happens before
        // onCreate has created the model.
        if (viewModel != null) {
            viewModel.setSending(editable);
        }
    }

    @Override
    public void showPresence(List<? extends UserBase> list) {
        // Presence changes only rebind the member and guest rows; the list passed in is not read
        // and bot rows are untouched.
        if (memberAdapter != null) {
            memberAdapter.notifyDataSetChanged();
        }

        if (guestAdapter != null) {
            guestAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showRetryDialog(int error, DialogInterface.OnClickListener callback) {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new ColoredAlertDialogBuilder(activity);
        // Error 3000 gets the no-connection text and any other code gets the generic text. Retry
        // runs the caller's callback and Dismiss only closes the dialog.
        if (error == 3000) {
            builder
                    .setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder
                    .setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }

        builder
                .setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, callback)
                .show();
    }

    @Override
    public void clearMembers() {
        // Clearing is handed to the host as a reload request; the lists held here are not emptied.
        if (settingsListener != null) {
            settingsListener.onReloadRequested();
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset is 0 when the bar is fully expanded and negative while it collapses, so
        // abs grows from 0 up to the total scroll range.
        int abs = Math.abs(verticalOffset);
        int range = appBarLayout.getTotalScrollRange();

        // Example: range 200 and offset -150 give scroll 0.75 and alpha 191 for the expand mask.
        // Past the halfway point (150 > 100) the collapse group shows, and its mask gets alpha
        // (200 - 150) * 2 = 100, which falls to 0 as the bar closes fully.
        float scroll = abs / (float) range;
        int value = (int) (255 * scroll);

        Log.v(LOG_TAG, "scroll={}, alpha={}", scroll, value);

        int color1 = Color.argb(value, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        int color2 =
                Color.argb(
                        Math.max(range - abs, 0) * 2,
                        Color.red(baseColor),
                        Color.green(baseColor),
                        Color.blue(baseColor));

        // Up to half the range the collapsed group is INVISIBLE, so it keeps its layout space.
        // Beyond that it becomes visible and its mask is recoloured.
        if (abs <= range / 2) {
            collapseGroup.setVisibility(View.INVISIBLE);
        } else {
            collapseGroup.setVisibility(View.VISIBLE);
            collapseCoverMask.setBackgroundColor(color2);
        }
        expandCoverMask.setBackgroundColor(color1);
    }

    @Override
    public void showHeader(View view) {
        // The resend screen gets a copy of the binder under UserBinderVO inside an MXStackActivity
        // and reports back through resendInvitationLauncher.
        Bundle bundle = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));

        DimenUtil.startFragmentForResult(
                getHostActivity(),
                resendInvitationLauncher,
                MXStackActivity.class,
                ResendInviteFragment.class.getName(),
                bundle);
    }

    @Override
    public void showCount(int count) {
        if (pinText != null) {
            // Appending an empty string turns the count into text, so setText does not treat the
            // int as a string resource id.
            pinText.setText(count + "");
        }
    }

    @Override
    public void showBinder(UserBinder binder, boolean isSuccess) {
        if (inviteHelper != null) {
            // Success is mapped to status 200 and failure to 0 before the refresh, the same
            // mapping onResendInvitationResult uses.
            inviteHelper.setStatus(isSuccess ? 200 : 0);
            inviteHelper.refresh();
        }
    }

    @Override
    public void setBusy(boolean isBusy) {
        if (pendingClientLayout != null) {
            // Without a presenter the layout may show; with one, it may show only if the presenter
            // allows role changes. In both cases it shows only while busy.
            boolean canShow = false;
            if (presenter != null) {
                canShow = presenter.canChangeRole();
            } else {
                canShow = true;
            }
            Log.i(LOG_TAG, "onUserRelationPending: canShow={}", canShow);
            pendingClientLayout.setVisibility(isBusy && canShow ? View.VISIBLE : View.GONE);
        }

        if (isBusy) {
            if (inviteHelper != null) {
                // Only the busy state refreshes the status view; leaving the busy state just hides
                // the layout.
                inviteHelper.refresh();
            }
        }
    }

    @Override
    public void showOwnerDialog() {
        // A short toast confirms that the invite was sent; no dialog is shown despite the method's
        // name.
        DimenUtil.showToast(getContext(), R.string.FR_Tip_invite_sent);
    }

    private void reassignActions(@NonNull BoardUser member) {
        if (settingsListener != null) {
            settingsListener.onReassignActions(member);
        }
    }

    private void onMemberOptionSelected(@NonNull BoardUser member) {
        // The transfer-ownership menu choice ends here and is passed on to presenter.addMember.
        presenter.addMember(member);
    }

    private void removeMember(BoardUser member) {
        // For a local binder the host is told permission is denied, but only when a host listener
        // is set; without one, removal goes on to the checks below.
        if (settingsListener != null && binder != null && binder.isLocal()) {
            settingsListener.onPermissionDenied();
            return;
        }

        if (member == null) {
            return;
        }

        // A delegate listener, when set, receives the member wrapped as a ChatMemberImpl and
        // handles the removal itself, so no dialog appears.
        ActionListener<ChatMember> listener =
                ((MEPClientDelegate) MepClient.getClientDelegate()).getRemoveChatMemberListener();
        if (listener != null) {
            Log.i(LOG_TAG, "callback to third-party for removing chat member");
            listener.onAction(null, new ChatMemberImpl(member));
            return;
        }
        // While members can be managed, a member who still has actions assigned in this binder
        // cannot be removed, and the dialog asks for reassignment first.
        if (canManageMembers()
                && BinderActionUtil.isAssignedToUser(binderEntity, member.getUserId())) {
            showRemoveFailedDialog();
        } else {
            CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getHostActivity());
            builder.setMessage(
                    AppContext.formatString(
                            R.string.Msg_remove_member, UserNameUtil.getGroupDisplayName(member)));
            builder.setPositiveButton(R.string.YES, this);
            builder.setNegativeButton(R.string.NO, this);

            // The member's item and object ids travel in the dialog arguments under entity, and
            // onClickPositive rebuilds a BoardUser from them.
            EntityVO entity = new BinderMemberVO();
            entity.setItemId(member.getId());
            entity.setObjectId(member.getObjectId());
            Bundle bundle = new Bundle();
            bundle.putParcelable("entity", Parcels.wrap(entity));
            builder.setArguments(bundle);

            super.showDialog(builder.build(), "remove_member_dlg");
        }
    }

    private boolean canManageMembers() {
        // Multi-select checks the Binder2 built from the board id; otherwise the full UserBinder
        // is checked.
        if (presenter.isMultiSelect()) {
            return BinderUtil2.isCallEnabled(binderEntity);
        }
        return BinderUtil2.isCallEnabledBinder(binder);
    }

    private void duplicateConversation() {
        Bundle bundle = new Bundle();

        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        // Uses the user_binder key and the UserBinderVO wrapper, the same form that onCreate reads
        // from its own arguments.
        bundle.putParcelable("user_binder", Parcels.wrap(binderVO));

        Intent intent = new Intent(getHostActivity(), DuplicateConversationActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    private void onResendInvitationResult(ActivityResult result) {
        Log.d(LOG_TAG, "mResendInvitedLauncher result={}", result);
        // Cancelled results and results without data leave the status view unchanged, and a
        // missing isSuccess extra counts as failure.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                if (inviteHelper != null) {
                    inviteHelper.setStatus(intent.getBooleanExtra("isSuccess", false) ? 200 : 0);
                    inviteHelper.refresh();
                }
            }
        }
    }

    @StringRes
    private int getMentionsLabel(int mode) {
        // Example: mode 10 gives Mentions, or the to-do variant when presenter.isEnabled holds; 20
        // gives Nothing_Muted; 0 and every other value give All_Activities. These labels match the
        // items that onCreateContextMenu adds.
        switch (mode) {
            case 10:
                if (presenter != null && presenter.isEnabled()) {
                    return R.string.Mentions_Assigned_ToDos;
                }
                return R.string.Mentions;
            case 20:
                return R.string.Nothing_Muted;
            default:
                return R.string.All_Activities;
        }
    }

    @Override
    public void showMemberList(List<BoardUser> list, int count) {
        // count, not the list size, drives the plural text. A null or empty list hides the whole
        // bot section.
        if (list != null && !list.isEmpty()) {
            botCountText.setVisibility(View.VISIBLE);
            botGroup.setVisibility(View.VISIBLE);
            botCountText.setText(
                    AppContext.getPluralString(R.plurals.x_Integrations, count, Integer.valueOf(count)));
            botAdapter.setMembers(list);
        } else {
            botCountText.setVisibility(View.GONE);
            botGroup.setVisibility(View.GONE);
        }

        // botGroup visibility feeds the divider rule, so it is recomputed here.
        updateButtonsVisibility();
    }

    @Override
    public void showEmptyView() {
        // External users see the notification row only when client notification settings are
        // allowed; all other users see it only when chat is disabled.
        if (presenter.isExternal()) {
            notificationGroup.setVisibility(presenter.canShowClientNotificationSettings() ? View.VISIBLE : View.GONE);
        } else {
            notificationGroup.setVisibility(AppConfig.isChatEnabled() ? View.GONE : View.VISIBLE);
        }
        // The value from getNotificationLevel is used as the notification mode here, the same value
        // setNotificationLevel receives from the context menu.
        notificationText.setText(getMentionsLabel(presenter.getNotificationLevel()));
    }

    @Override
    public void showSections(List<BoardUser> members, int memberSize, List<BoardUser> guests, int guestSize) {
        // A null member list returns early and keeps everything from the previous call, guests
        // included.
        if (members == null) {
            return;
        }

        // The full lists are copied for the more buttons; guests become empty when null is passed.
        this.members.clear();
        this.members.addAll(members);
        this.guests.clear();
        if (guests != null) {
            this.guests.addAll(guests);
        }

        // The count text uses memberSize, which need not equal members.size(); board type 100
        // counts assignees instead of members.
        memberCountText.setText(
                AppContext.getPluralString(
                        binder.isBoardType100() ? R.plurals.x_Assignees : R.plurals.x_Members, memberSize,
                        Integer.valueOf(memberSize)));
        // Example: seven members show the first five plus the more group; five or fewer are all
        // shown and the group is hidden.
        if (members.size() > 5) {
            memberAdapter.setMembers(members.subList(0, 5));
            membersMoreGroup.setVisibility(View.VISIBLE);
        } else {
            memberAdapter.setMembers(members);
            membersMoreGroup.setVisibility(View.GONE);
        }

        updateAddMemberView();

        // No guests hides the count, the group and the more button together.
        if (guests == null || guests.isEmpty()) {
            guestCountText.setVisibility(View.GONE);
            guestGroup.setVisibility(View.GONE);
            guestsMoreButton.setVisibility(View.GONE);
        } else {
            guestCountText.setVisibility(View.VISIBLE);
            guestGroup.setVisibility(View.VISIBLE);
            canAddGuestInfoText.setVisibility(View.GONE);
            guestCountText.setText(
                    AppContext.getPluralString(
                            binder.isBoardType100() ? R.plurals.x_VIEWERS : R.plurals.x_Guests,
                            guestSize,
                            Integer.valueOf(guestSize)));
            // Guests get the same five-row cut but toggle only the more button, not a more group.
            if (guests.size() > 5) {
                guestAdapter.setMembers(guests.subList(0, 5));
                guestsMoreButton.setVisibility(View.VISIBLE);
            } else {
                guestAdapter.setMembers(guests);
                guestsMoreButton.setVisibility(View.GONE);
            }
        }

        // The guest info text ends hidden on every path through this method.
        canAddGuestInfoText.setVisibility(View.GONE);
        updateButtonsVisibility();
        // Posted so it runs on the UI thread after this call returns, once both adapters hold
        // their new rows.
        membersRecycler.post(() -> filterVisibleMembers());
    }

    private boolean isViewVisible(View view) {
        // A view that was never found counts as not visible, so the divider rule still works
        // before onViewCreated.
        if (view == null) {
            return false;
        }
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Example: leave is visible with no bots, the more group showing and no guests. Then visible1
     * and visible2 are both true, so the divider stays hidden; once a guest section appears,
     * visible2 turns false and the divider shows.
     */
    private void updateButtonsVisibility() {
        if (buttonsDivider != null) {
            boolean visible1 =
                    isViewVisible(leaveButton)
                            || isViewVisible(deleteButton)
                            || isViewVisible(duplicateButton);
            boolean visible2 =
                    !isViewVisible(botGroup) && isViewVisible(membersMoreGroup) && !isViewVisible(guestGroup);

            if (visible1 && !visible2) {
                buttonsDivider.setVisibility(View.VISIBLE);
            } else {
                buttonsDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the presenter the rows now shown in the member and guest lists, at most five each,
     * with team entries removed.
     */
    private void filterVisibleMembers() {
        if (presenter == null) {
            return;
        }
        List<BoardUser> list = new ArrayList<>();
        list.addAll(memberAdapter.getMembers());
        list.addAll(guestAdapter.getMembers());
        // Removing through the iterator lets entries be dropped while looping without a
        // ConcurrentModificationException.
        Iterator<BoardUser> it = list.listIterator();
        while (it.hasNext()) {
            BoardUser vo = it.next();
            if (vo.isTeamUser()) {
                it.remove();
            }
        }
        presenter.updateMembers(list);
    }

    private void updateAddMemberView() {

        // Computed once only, so later changes to the binder do not change whether the button may
        // appear.
        if (canAddUserInChat == null) {
            canAddUserInChat = BinderUtil2.canAddBinderMember(binder);
        }
        Log.d(LOG_TAG, "updateAddMemberView: mCanAddUserInChat={}", canAddUserInChat);
        // The button needs a selectable presenter and the cached permission; for a null or local
        // binder it stays visible but disabled.
        if (presenter.isSelectable() && canAddUserInChat) {
            addMembersButton.setVisibility(View.VISIBLE);
            boolean enabled = !(binder == null || binder.isLocal());
            addMembersButton.setEnabled(enabled);
            // When guests may be added, the button extends to show its label (Add_Viewer for board
            // type 100, else Add_Guest); otherwise it shrinks to its icon.
            if (presenter.canAddGuest()) {
                addMembersButton.setText(
                        binder.isBoardType100() ? R.string.Add_Viewer : R.string.Add_Guest);
                addMembersButton.extend();
            } else {
                addMembersButton.shrink();
            }
        } else {
            addMembersButton.setVisibility(View.GONE);
        }
    }

    private void showLeaveDialog() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        String notes = getString(R.string.You_will_need_to_be_invited);
        // Board type 100 warns that leaving cannot be undone instead of saying a new invite is
        // needed.
        if (binder.isBoardType100()) {
            notes = getString(R.string.You_wont_be_able_to_recover);
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        builder
                .setTitle(R.string.Leave_Conversation_x)
                .setMessage(notes)
                .setColoredPositiveButton(
                        R.string.Leave, this, AppContext.getColor(R.color.mxColorDanger))
                .setNegativeButton(R.string.Cancel, this);

        // The tag is what onClickPositive matches to call presenter.leaveConversation.
        super.showDialog(builder.build(), "leave_conversation_dialog");
    }

    private void showDeleteDialog() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        builder
                .setTitle(R.string.Delete_Conversation)
                .setMessage(R.string.You_wont_be_able_to_recover)
                .setColoredPositiveButton(
                        R.string.Delete, this, AppContext.getColor(R.color.mxColorDanger))
                .setNegativeButton(R.string.Cancel, this);

        // The tag routes a confirmed delete to presenter.deleteBoard.
        super.showDialog(builder.build(), "delete_conversation_dialog");
    }

    private void showLeaveFailedDialog() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        // These dialogs have no positive button, so onClickPositive has no branch for their tags.
        builder
                .setTitle(R.string.Cannot_leave_conversation)
                .setMessage(R.string.Before_leaving_please_reassign_your_pending_actions_to_another_person)
                .setNegativeButton(R.string.Dismiss);

        super.showDialog(builder.build(), "leave_failed_dialog");
    }

    private void showRemoveFailedDialog() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        builder
                .setTitle(R.string.Cannot_remove_assignee)
                .setMessage(R.string.Before_removing_please_reassign_their_pending_actions_to_another_person)
                .setNegativeButton(R.string.Dismiss);

        super.showDialog(builder.build(), "remove_failed_dialog");
    }

    private void showRenameDialog() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        // setViewProvider(this) makes the dialog ask getView for its body, which builds the name
        // field for this tag.
        builder
                .setTitle(R.string.Rename_Conversation)
                .setViewProvider(this)
                .setPositiveButton(R.string.Save, this)
                .setNegativeButton(R.string.Cancel, this);

        super.showDialog(builder.build(), "rename_conversation_dialog");
    }

    @Override
    @Nullable
    public View getView(CommonDialog dialog) {
        // Only the rename dialog gets a custom body; any other tag falls back to the superclass.
        if ("rename_conversation_dialog".equals(dialog.getTag())) {
            Activity activity = getHostActivity();
            if (activity == null) {
                return null;
            }
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogRootView = inflater.inflate(R.layout.layout_dialog_with_branding_edit, null);
            EditText chatNameEditText = dialogRootView.findViewById(R.id.edit_dialog);

            TextInputLayout nameLayout = dialogRootView.findViewById(R.id.edit_layout_dialog);
            nameLayout.setHint(AppContext.getString(R.string.Conversation_Name));
            chatNameEditText.setText(presenter.getTitle());
            // The current title is preselected, so typing replaces it.
            chatNameEditText.selectAll();

            return dialogRootView;
        }

        return super.getView(dialog);
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {
        super.onClickNegative(dialog);

        // Cancelling rename closes the keyboard opened for its edit field; other dialogs need
        // nothing extra.
        if ("rename_conversation_dialog".equals(dialog.getTag())) {
            EditText editText = dialog.getDialog().findViewById(R.id.edit_dialog);
            DimenUtil.hideKeyboard(getHostActivity(), editText);
        }
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);

        String tag = dialog.getTag();
        if ("rename_conversation_dialog".equals(tag)) {
            EditText editText = dialog.getDialog().findViewById(R.id.edit_dialog);

            // Example: "  Team  " is trimmed to "Team" and sent to renameConversation; an empty or
            // all-space entry is ignored, and the keyboard is hidden either way.
            String title = editText.getText().toString();
            if (!TextUtils.isEmpty(title)) {
                title = title.trim();
                if (!TextUtils.isEmpty(title)) {
                    presenter.renameConversation(title);
                }
            }

            DimenUtil.hideKeyboard(getHostActivity(), editText);
        } else if ("delete_conversation_dialog".equals(tag)) {
            // Delete and leave hand off to the presenter and return at once.
            presenter.deleteBoard();
            return;
        } else if ("leave_conversation_dialog".equals(tag)) {
            presenter.leaveConversation();
            return;
        } else if ("remove_member_dlg".equals(tag)) {
            // Missing arguments, or an entity of another type, remove nothing.
            Bundle bundle = dialog.getArguments();
            if (bundle == null) {
                return;
            }

            Object object = Parcels.unwrap(bundle.getParcelable("entity"));
            if (object instanceof BinderMemberVO) {
                BinderMemberVO vo = (BinderMemberVO) object;
                BoardUser bm = vo.toBinderMember();
                presenter.removeMember(bm);
            }
        }
    }

    /**
     * Item ids that both handleMenuItem methods compare against; an id outside these four is
     * reported as handled without action.
     */
    private static final int MENU_ITEM_ID_TRANSFER_OWNERSHIP = 1;
    private static final int MENU_ITEM_ID_REMOVE = 4;
    private static final int MENU_ITEM_ID_REASSIGN_ACTIONS = 3;
    private static final int MENU_ITEM_ID_RESEND_INVITE = 2;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the notification row gets items: 100, 200 and 300, which contextItemToMode turns
        // into modes 0, 10 and 20. The label of 200 follows presenter.isEnabled, as in
        // getMentionsLabel.
        if (v == notificationGroup) {
            menu.add(0, 100, 0, R.string.All_Activities);
            if (presenter.isEnabled()) {
                menu.add(0, 200, 0, R.string.Mentions_Assigned_ToDos);
            } else {
                menu.add(0, 200, 0, R.string.Mentions);
            }
            menu.add(0, 300, 0, R.string.Nothing_Muted);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    // Maps a notification context menu item id to its notification mode, or -1.
    private static int contextItemToMode(int id) {
        if (id == 100) {
            return 0;
        } else if (id == 200) {
            return 10;
        } else if (id == 300) {
            return 20;
        }

        // Ids from any other context menu fall through to -1, so onContextItemSelected leaves them
        // to the superclass.
        return -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int mode = contextItemToMode(item.getItemId());
        if (mode != -1) {
            // The chosen item is checked and its mode is sent to the presenter; the superclass
            // still sees every item.
            item.setChecked(true);
            presenter.setNotificationLevel(mode);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * May be set to null; each use of the listener checks for it first.
     */
    public void setSettingsListener(ConversationSettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    @Override
    public void onClick(View v) {
        // Back is delegated to the host, while edit opens the rename dialog here.
        if (v.getId() == R.id.iv_conversation_settings_toolbar_back) {
            if (settingsListener != null) {
                settingsListener.onBackClicked();
            }
        } else if (v.getId() == R.id.iv_conversation_settings_toolbar_edit) {
            showRenameDialog();
        }
    }

    /**
     * Host callbacks; each one is invoked only when a listener has been set.
     */
    public interface ConversationSettingsListener {

        /**
         * Called from the toolbar back button.
         */
        void onBackClicked();

        /**
         * Called for the reassign-actions item in a member or guest menu.
         */
        void onReassignActions(@NonNull BoardUser boardUser);

        /**
         * Called with the presenter's members when the add button is pressed and no delegate
         * listener is set.
         */
        void onInviteMembers(List<BoardUser> members);

        /**
         * Called from clearMembers in place of clearing the lists here.
         */
        void onReloadRequested();

        /**
         * Called from the email row with presenter.getEmail() for binders that are not local.
         */
        void onInviteByEmail(String email);

        /**
         * Called by the more buttons with the full stored list; showGuest is false for members and
         * true for guests.
         */
        void onOpenMemberList(UserBinder userBinder, List<BoardUser> members, boolean showGuest);

        /**
         * Called for the resend-invite item in a member or guest menu.
         */
        void onResendInvite(BoardUser member);

        /**
         * Called when a local binder blocks inviting by email or removing a member.
         */
        void onPermissionDenied();
    }
}
