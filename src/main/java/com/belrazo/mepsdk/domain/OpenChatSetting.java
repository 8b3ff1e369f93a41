/*
 * Opens a chat settings screen for a given chat and runs it as a stack of fragments inside a
 * nested activity. The task packs the chat into an intent. The activity unpacks it, shows the
 * settings fragment, and pushes the members, contact picker, email and resend-invite fragments
 * when listener calls ask for them. Picked contacts are sorted into user, team and email lists and
 * sent through a repository created on first use, whose first load must finish before invites go
 * out. Removing a member launches an activity for result, and the pick continues through
 * OwnerReassignCallback and ReassignResultCallback, which read the activity's binderEntity and
 * selectedMember.
 */
package com.belrazo.mepsdk.domain;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.chat.CallbackTask;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.binder.model.TeamGroup;

import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

import app.util.BinderActionUtil;
import app.util.BinderUtil2;
import app.util.UserCapUtil;

import util.StringUtils;

import util.TextUtil;

import conversation.AddMemberFragment;
import conversation.ContactPicker;
import conversation.ConversationMembersFragment;
import conversation.ConversationSettingsFragment;
import conversation.EmailSettingFragment;
import conversation.ResendInvitationFragment;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The task's input is the chat to configure. The context it keeps is the one used to start the
 * settings activity.
 */
public class OpenChatSetting extends CallbackTask<UserBinder,ApiCallback<Void>> {

    private Context context;
    private boolean fromTimeline;

    /**
     * fromTimeLine travels as an intent extra and reaches the settings fragment as the
     * "extra_arg_is_from_timeline" argument in onCreate.
     */
    public OpenChatSetting(Context context, ApiCallback<Void> callback, boolean fromTimeLine) {
        super(callback);
        this.context = context;
        this.fromTimeline = fromTimeLine;
    }

    @Override
    public void execute(UserBinder chat) {
        // createIntent adds FLAG_ACTIVITY_NEW_TASK when the context is an Application, because
        // Android requires a new task to start an activity from a non-activity context.
        Intent intent = ChatSettingActivity.createIntent(context, chat, fromTimeline);
        context.startActivity(intent);
    }

    /**
     * Implements the picker listener so that AddMemberFragment reports picked contacts back to
     * this activity.
     */
    public static class ChatSettingActivity extends BaseActivity2 implements ContactPicker.ContactPickerListener {
        private static final String TAG = ChatSettingActivity.class.getSimpleName();
        /**
         * Each tag is the fragment's simple class name and is passed to add(). The back stack
         * listener checks four of these tags through isRootFragmentTag; memberDetailTag is not one
         * of the four.
         */
        private static final String settingsTag = ConversationSettingsFragment.class.getSimpleName();
        private static final String emailTag = EmailSettingFragment.class.getSimpleName();
        private static final String memberListTag = ConversationMembersFragment.class.getSimpleName();
        private static final String contactPickerTag = AddMemberFragment.class.getSimpleName();
        private static final String memberDetailTag = ResendInvitationFragment.class.getSimpleName();


        private ConversationSettingsFragment settingsFragment;
        private ContactPicker contactPicker;
        private UserBinder binder;
        private BinderApi2 inviteController;
        /**
         * Holds contacts picked before the invite controller's first load has finished. It is
         * cleared as soon as they are sent.
         */
        private List<ContactInfo> pendingContacts;
        /**
         * Carries only the board ID, set in onCreate. It is null when no chat could be unpacked,
         * and the reassign flow and the open-to-add check both read it.
         */
        Binder2 binderEntity;
        /**
         * The member being reassigned. launchReassign sets it, onReassignResult and the retry read
         * it, and ReassignResultCallback clears it after success.
         */
        BoardUser selectedMember;


        /**
         * Routes the members fragment's add request to the contact picker and its remove request
         * to the reassign flow.
         */
        final private ConversationMembersFragment.MembersListener memberListener =new ConversationMembersFragment.MembersListener(){
            @Override
            public void onMembersAdded(List<BoardUser> members) {
                openContactPicker(members);
            }
            @Override
            public void onMemberRemoved(@NonNull BoardUser member) {
                launchReassign(member);

            }
        };

        /**
         * Registered as a field initializer because AndroidX requires result launchers to be
         * registered before the activity reaches the started state.
         */
        private final ActivityResultLauncher<Intent> reassignLauncher=registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result->onReassignResult(result));

        /**
         * A result that arrives with no selected member is ignored. Otherwise the picked result
         * and the board ID go to BinderActionUtil, and OwnerReassignCallback continues with the
         * token or the error.
         */
        private void onReassignResult(ActivityResult result){
            Log.d(TAG, "mReassignActionLauncher result={}", result);
            if(selectedMember==null){
                return;
            }
            BinderActionUtil.onContactsPicked(result, binderEntity.getObjectId(),new OwnerReassignCallback(this));
        }

        /**
         * After each back stack change, keeps only fragments whose tags are among the four checked
         * ones and finishes when none remain. Otherwise it shows the last one and hides the one
         * beneath it. Example: with settings and then the member list, the member list is shown
         * and settings is hidden.
         */
        private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener(){
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                // Works on a copy so that removing entries does not touch the manager's own list.
                List<Fragment> visibleFragments = new ArrayList<>(fm.getFragments());

                for (Iterator<Fragment> i = visibleFragments.iterator(); i.hasNext(); ) {
                    Fragment fragment = i.next();
                    // isRootFragmentTag is true for every tag outside the four checked ones,
                    // including null and the resend-invite tag, so those fragments are dropped
                    // from the count.
                    if (isRootFragmentTag(fragment.getTag())) {
                        i.remove();
                    }
                }

                int visibleCount = visibleFragments.size();
                if (visibleCount == 0) {
                    finish();
                } else {
                    Fragment topFrag = visibleFragments.get(visibleCount - 1);
                    if (visibleCount > 1) {
                        fm.beginTransaction().show(topFrag).hide(visibleFragments.get(visibleCount - 2)).commit();
                    } else {
                        fm.beginTransaction().show(topFrag).commit();
                    }
                }
            }
        };

        /**
         * Returns false only for the settings, contact picker, member list and email tags; any
         * other value, null included, gives true.
         */
        private static boolean isRootFragmentTag(String tag) {
            if (settingsTag.equals(tag)) {
                return false;
            }
            if (contactPickerTag.equals(tag)) {
                return false;
            }
            if (memberListTag.equals(tag)) {
                return false;
            }
            if (emailTag.equals(tag)) {
                return false;
            }
            return true;
        }
        /**
         * Handles requests from the settings fragment by pushing a child fragment, closing the
         * activity, or showing a dialog.
         */
        final private ConversationSettingsFragment.ConversationSettingsListener fragmentListener = new ConversationSettingsFragment.ConversationSettingsListener(){

            @Override
            public void onInviteMembers(List<BoardUser> members) {
                openContactPicker(members);
            }
            @Override
            public void onReassignActions(@NonNull BoardUser member) {
                launchReassign(member);
            }
            @Override
            public void onInviteByEmail(String email) {
                // The email reaches the fragment under the "email" argument key. The same enter
                // and exit animations are used both when it is added and when it is popped.
                Fragment fragment = new EmailSettingFragment();
                Bundle args = new Bundle();
                args.putString("email", email);
                fragment.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit);
                transaction.add(R.id.layout_fragment, fragment, emailTag).addToBackStack(null).commit();
            }
            // The listener is set directly on the new fragment. If the fragment is later restored,
            // onCreate sets it again.
            @Override
            public void onOpenMemberList(UserBinder binder, List<BoardUser> members, boolean changing) {
                ConversationMembersFragment membersFragment = ConversationMembersFragment.newInstance(binder, members,changing);
                membersFragment.setMembersListener(memberListener);
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, membersFragment, memberListTag).addToBackStack(null).commit();
            }
            // A reload request closes the whole settings activity rather than refreshing it in
            // place.
            @Override
            public void onReloadRequested() {
                ChatSettingActivity.this.finish();
            }
            @Override
            public void onPermissionDenied() {
                showFeatureUnavailableDialog();
            }
            // Goes through onBackPressed so that a single back stack entry finishes the activity
            // instead of leaving an empty container.
            @Override
            public void onBackClicked() {
                onBackPressed();
            }
            @Override
            public void onResendInvite(BoardUser member) {
                // This opens the resend invitation screen for the member. The binder and member
                // are passed as Parceler-wrapped copies.
                UserBinderVO binderVO = new UserBinderVO();
                binderVO.copyFrom(binder);
                BinderMemberVO memberVO = new BinderMemberVO();
                memberVO.copyFrom(member);
                Bundle args = new Bundle();
                args.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
                args.putParcelable("BinderMemberVO", Parcels.wrap(memberVO));
                Fragment memberResend = new ResendInvitationFragment();
                memberResend.setArguments(args);
                // Added with the memberDetailTag. Because that tag is not one of the four checked
                // ones, the back stack listener leaves this fragment out when it picks what to
                // show or hide.
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, memberResend, memberDetailTag).addToBackStack(null).commit();

            }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            super.setContentView(R.layout.activity_chat_setting);

            final FragmentManager fm = getSupportFragmentManager();

            // Removing before adding keeps exactly one registration of the listener.
            fm.removeOnBackStackChangedListener(backStackListener);
            fm.addOnBackStackChangedListener(backStackListener);

            // The "chat" extra is copied into the "user_binder" argument. That same bundle both
            // feeds the settings fragment and is unwrapped here to build the binder.
            Parcelable userBinderVO = getIntent() != null ? getIntent().getParcelableExtra("chat") : null;
            Bundle args = new Bundle();
            if (userBinderVO != null) {
                args.putParcelable("user_binder", userBinderVO);
            }

            Object object = Parcels.unwrap(args.getParcelable("user_binder"));
            // If the unwrapped object is not a UserBinderVO, binder stays null and so does
            // binderEntity.
            if (object instanceof UserBinderVO) {
                binder = ((UserBinderVO) object).toUserBinder();
            }
            if (binder != null) {
                binderEntity = new Binder2();
                binderEntity.setObjectId(binder.getBoardId());
            }

            // Copies the timeline flag under the fragment's own key, defaulting to false when the
            // extra is absent.
            if (getIntent() != null) {
                args.putBoolean("extra_arg_is_from_timeline", getIntent().getBooleanExtra("extra_is_from_timeline", false));
            }

            // No fragment in the container means a fresh start, so the settings fragment is
            // created and added. A fragment already there was restored by the manager and only
            // gets its listener set again.
            Fragment fragment = fm.findFragmentById(R.id.layout_fragment);
            if (fragment == null) {
                settingsFragment = new ConversationSettingsFragment();
                settingsFragment.setArguments(args);
                settingsFragment.setSettingsListener(fragmentListener);
                // Settings goes onto the back stack as entry one; onBackPressed treats a count of
                // one or less as "finish", not "pop".
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, settingsFragment, settingsTag).addToBackStack(null).commit();
            }else if( fragment instanceof AddMemberFragment){
                ((AddMemberFragment)fragment).setContactPickerListener(this);
            } else if(fragment instanceof ConversationSettingsFragment){
                ((ConversationSettingsFragment)fragment).setSettingsListener(fragmentListener);
            }

            // Covers every fragment the manager holds, not only the one in the container, so
            // restored fragments beneath the top also get their listeners back.
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null && fragments.size() > 0) {
                for (Fragment f : fragments) {
                    if (f instanceof AddMemberFragment) {
                        ((AddMemberFragment) f).setContactPickerListener(this);
                    } else if (f instanceof ConversationSettingsFragment) {
                        ((ConversationSettingsFragment) f).setSettingsListener(fragmentListener);
                    } else if (f instanceof ConversationMembersFragment) {
                        ((ConversationMembersFragment) f).setMembersListener(memberListener);
                    }
                }
            }
        }

        @Override
        public void onBackPressed() {
            FragmentManager fm = getSupportFragmentManager();
            // Example: settings plus the member list gives two entries, so the list is popped;
            // settings alone gives one, so the activity finishes.
            if (fm.getBackStackEntryCount() <= 1) {
                finish();
            } else {
                fm.popBackStack();
            }
        }


        /**
         * Pushes a new contact picker, pre-filled with the existing members when there are any.
         */
        private void openContactPicker(List<BoardUser> boardMembers) {
            AddMemberFragment fragment = new AddMemberFragment();
            // commit() runs later on the main thread, so the arguments set further down are still
            // in place before the fragment attaches.
            getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment, contactPickerTag).addToBackStack(null).commit();
            Bundle pickerExtras = new Bundle();
            // Each existing member adds one ID entry for "extra_invited_members" and one
            // Parceler-wrapped contact for "initial_members". Team users become a team VO and all
            // others a member VO.
            if (boardMembers != null && !boardMembers.isEmpty()) {
                List<EntityVO> entities = new ArrayList<>();
                List<Parcelable> initialContacts = new ArrayList<>();
                for (BoardUser member : boardMembers) {
                    UserObjectVO entity = new UserObjectVO();
                    entity.setItemId(member.getId());
                    entity.setObjectId(member.getObjectId());
                    entities.add(entity);
                    if (member.isTeamUser()) {
                        initialContacts.add(Parcels.wrap(UserTeamVO.from(member.getTeam())));
                    }else{
                        initialContacts.add(Parcels.wrap(BinderMemberVO.from(member)));
                    }
                }
                pickerExtras.putParcelable("extra_invited_members", Parcels.wrap(entities));
                pickerExtras.putParcelableArrayList("initial_members", new ArrayList<>(initialContacts));
            }
            pickerExtras.putInt("choiceMode", 1);
            // binder must already be set here. Example: when contacts are limited the value is 2;
            // otherwise it is 7 for a binder that is none of relation, inbox or conversation, and
            // 5 for one that is.
            pickerExtras.putInt("contact_type", ProfileInteractorImpl.getInstance().getBinderInfo().isLimitedContacts()==true?2:((!binder.isRelation()&&!binder.isInbox()&&!binder.isConversation())?7:5));
            // invite_type is only set for board-type-100 binders; other binders leave it out.
            if(binder.isBoardType100()){
                pickerExtras.putInt("invite_type", 27);
            }
            fragment.setArguments(pickerExtras);

            // Keeps a reference to the picker and sets this activity as its listener so the pick
            // comes back to onContactsPicked.
            this.contactPicker = fragment;
            fragment.setContactPickerListener(this);
        }

        @Override
        public void onContactsPicked(List<ContactInfo> contacts, List<Object> initialContacts, int count, Bundle extraData) {
            // A maximum of 0 disables the cap. Example: 12 picked with a maximum of 10 shows the
            // limit dialog; with a maximum of 0 the invites are sent.
            long usersMax = UserCapUtil.getBoardUsersMax();
            if (count > usersMax && usersMax != 0) {
                UserCapUtil.showMemberLimitDialog(this, count, usersMax, 0);
            } else {
                inviteContacts(contacts);
            }
        }

        /**
         * On the first call the controller is created and the invites wait for onBinderLoadSuccess
         * after the summary fetch. Later calls reuse the controller and send at once.
         */
        private void inviteContacts(List<ContactInfo> contacts) {

            // Create the controller on demand and send the invites once it reports back
            if (inviteController == null) {
                // The contacts wait for the controller's first load. If a second pick arrives
                // before that load finishes, it goes straight to sendInvites on the existing
                // controller.
                pendingContacts = contacts;
                inviteController = new BinderRepository();
                inviteController.addEventListener(new BinderApi2.BinderEventListenerAdapter() {
                    @Override
                    public void onBinderLoadSuccess(boolean online) {
                        // The null check means only the first load-success sends anything; later
                        // successes do nothing.
                        if (pendingContacts == null) {
                            return;
                        }
                        // The field is cleared before sending so that a repeated success event
                        // cannot send the same contacts twice.
                        List<ContactInfo> pending = pendingContacts;
                        pendingContacts = null;
                        InviteesVO invitees = buildInvitees(pending);
                        sendInvites(invitees);
                    }
                });
                // Starts the load that leads to onBinderLoadSuccess. The return stops the invites
                // from going out before the controller is ready.
                inviteController.fetchBinderSummary(binder, null);
                return;
            }

            InviteesVO invitees = buildInvitees(contacts);
            sendInvites(invitees);
        }

        private void showFeatureUnavailableDialog() {
            CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(this);
            builder.setMessage(R.string.feature_unavailable_detail_msg);
            builder.setTitle(R.string.feature_unavailable);
            // Passes the activity itself as the button's click listener.
            builder.setPositiveButton(R.string.Dismiss, this);
            super.showDialog(builder.build(), "feature_unavailable_dlg");
        }

        /**
         * Stores the member before launching so the result handler and both reassign callbacks can
         * read it. It is package-private so OwnerReassignCallback can retry. binderEntity must be
         * non-null.
         */
        final void launchReassign(@NonNull BoardUser m){

            selectedMember =m;
            reassignLauncher.launch(BinderActionUtil.createInviteIntentForAssignee(this,binderEntity.getObjectId(), selectedMember));
        }

        /**
         * Sorts each contact into exactly one list. A non-empty user ID comes first, then a
         * non-empty team ID, then a non-empty email; a contact with none of these is dropped. The
         * entity-ID list is attached but never filled.
         */
        private InviteesVO buildInvitees(List<ContactInfo> contacts) {
            InviteesVO invitees = new InviteesVO();
            List<String> mEmails = new ArrayList<>();
            List<String> mUserIds = new ArrayList<>();
            List<String> mTeamIds = new ArrayList<>();
            List<String> mOtherIds = new ArrayList<>();
            invitees.setEmails(mEmails);
            invitees.setUserIds(mUserIds);
            invitees.setTeamIds(mTeamIds);
            invitees.setEntityIds(mOtherIds);
            for (ContactInfo contact : contacts) {
                Object item = contact.getItem();
                // Example: a UserBase with an empty user ID but an email falls through the team
                // check and lands in the email list.
                if ((item instanceof UserBase)) {
                    String userId = ((UserBase) item).getUserId();
                    if (!StringUtils.isEmpty(userId)) {
                        mUserIds.add(userId);
                        continue;
                    }
                }

                if ((item instanceof TeamGroup)) {
                    String tid = ((TeamGroup) item).getTeamId();
                    if (!StringUtils.isEmpty(tid)) {
                        mTeamIds.add(tid);
                        continue;
                    }
                }
                if (!TextUtil.isEmpty(contact.getEmail())) {
                    mEmails.add(contact.getEmail());

                }
            }
            return invitees;
        }

        /**
         * Wraps a copy of the chat with Parceler under "chat", the key onCreate reads.
         */
        static Intent createIntent(Context context, UserBinder chat, boolean fromTimeLine) {
            Intent intent = new Intent(context, ChatSettingActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            UserBinderVO chatVo = new UserBinderVO();
            chatVo.copyFrom(chat);
            intent.putExtra("chat", Parcels.wrap(chatVo));
            intent.putExtra("extra_is_from_timeline", fromTimeLine);

            return intent;
        }

        /**
         * Sends the invites. On success, the settings fetch decides between a toast (staying on
         * screen) and going back; failures are logged.
         */
        private void sendInvites(InviteesVO invitees) {

            // Returns without sending when the controller is missing, which is the case after
            // onDestroy.
            if(inviteController == null){
                return;
            }
            inviteController.inviteGuests(invitees, 200, null, false, false, new Callback<Void>(){

                @Override
                public void onCompleted(Void result) {

                    Log.d(TAG, "inviteMembers onCompleted");
                    // The settings are only fetched for a binder that BinderUtil2 reports as open
                    // to add. Every other binder goes straight to onInviteSent.
                    if (inviteController != null&&BinderUtil2.isOpenToAdd(binderEntity)) {
                        inviteController.fetchSettings(new Callback<Map<String, Object>>() {

                            @Override
                            public void onCompleted(Map<String, Object> map) {
                                if (map.containsKey("has_board_owner_delegate")) {
                                    boolean hasDelegate = (Boolean) map.get("has_board_owner_delegate");
                                    String tag = TAG;
                                    Log.i(tag, "fetchOwnerCap: value={}", Boolean.valueOf(hasDelegate));

                                    // With the delegate set, only a toast is shown and the screen
                                    // stays. A false value, a missing key or a fetch error each go
                                    // back through onInviteSent.
                                    if (hasDelegate) {
                                        showInviteSentToast();
                                    } else {
                                        onInviteSent();
                                    }
                                    return;
                                }
                                onInviteSent();
                            }

                            @Override
                            public void onError(int i, String str) {
                                onInviteSent();
                            }
                        });
                    } else {
                        onInviteSent();
                    }
                }

                @Override
                public void onError(int errCode, String msg) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", Integer.valueOf(errCode), msg);
                    // Error 120 also shows the max-participants dialog; every error, 120 included,
                    // is then logged through onInviteFailed.
                    if (errCode == 120) {
                        UserCapUtil.showMaxParticipantsDialog(ChatSettingActivity.this);
                    }
                    OpenChatSetting.ChatSettingActivity.this.onInviteFailed(errCode, msg);
                }
            });

        }

        private void showInviteSentToast() {
            DimenUtil.showToast(this, R.string.FR_Tip_invite_sent);
        }

        private void onInviteFailed(int reason, String message) {
            Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", Integer.valueOf(reason), message);
        }

        /**
         * Going back here pops one fragment, or finishes the activity if only one back stack entry
         * is left.
         */
        private void onInviteSent() {
            Log.i(TAG, "onInviteSentSuccess");
            onBackPressed();
        }


        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Unregisters the listener that onCreate added so the manager no longer calls into the
            // destroyed activity.
            getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            if(inviteController!=null){
                inviteController.cleanup();
                // Nulling the controller makes sendInvites and the pending success callback skip
                // their work after destruction.
                inviteController=null;
            }
        }
    }
}
