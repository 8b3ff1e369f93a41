/*
 * Collects a new contact's name, email or phone through an InviteViewModel, sends an invitation,
 * then acts on the launch flags to decide what happens next. Static factory methods put boolean
 * extras on the intent. onCreate reads those extras, attaches callbacks and observers to the view
 * model, optionally fills the fields from a parceled relation, and shows one input fragment in a
 * pager. Field changes refresh the toolbar items. View model state changes show a spinner, an
 * error dialog or the success path, which opens a direct chat, notifies a group, closes, or asks
 * about a conversation. A local ACTION_CLOSE_ACTIVITY broadcast finishes every open instance, and
 * onDestroy must undo each registration made in onCreate.
 */
package com.belrazo.mepsdk.provision;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Observable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.profile.UserProfileContract;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import app.binder.model.UserRelation;
import app.binder.model.GroupMember;

import app.callback.Callback;

import app.branding.BrandingManager;
import app.payload.ItemPayload;
import contacts.TeamDetailPage;
import org.greenrobot.eventbus.EventBus;
import core.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate adds the activity as the pager's page listener and onDestroy removes it. The
 * page-change and click callbacks have empty bodies.
 */
public class SendInvitationActivity extends BaseActivity2 implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    /**
     * Comes from ViewModelProviders, so it outlives configuration changes. Input fields, the
     * invite state, the error code and the created relation are all read from it.
     */
    private InviteViewModel viewModel;
    private ViewPager viewPager;

    private FragmentPagerAdapter pagerAdapter;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Its only
     * use is delaying onInviteSuccess.
     */
    private Handler handler = new Handler();

    /**
     * One callback serves first name, last name, email, country code, phone mode and matched
     * member. Only a matched-member change gets its own handling. Every other sender calls
     * invalidateOptionsMenu, which re-inflates the menu and so runs updateMenuState again.
     */
    private Observable.OnPropertyChangedCallback propertyChangedCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (sender == viewModel.getMatchedMember()) {
                // A null match sends the invitation at once. A non-null match means, per the log,
                // that a user with this email or phone already exists.
                if (viewModel.getMatchedMember().get() == null) {
                    //Okay, not existing yet.
                    sendInvitation();
                } else {
                    Log.i(TAG, "email or phone name user exist");
                    // Removes any spinner, disables the item and greys its title with the branding
                    // colour, so the invite cannot be sent for the matched user. A later menu
                    // rebuild creates fresh items and drops this greyed state.
                    if (inviteMenuItem != null && inviteMenuItem.isVisible()) {
                        inviteMenuItem.setActionView(null);
                        inviteMenuItem.setEnabled(false);
                        SpannableString spanString = new SpannableString(inviteMenuItem.getTitle());
                        spanString.setSpan(new ForegroundColorSpan(
                                        BrandingManager.getInstance().getDisabledGreyColor()),
                                0, spanString.length(), 0);
                        inviteMenuItem.setTitle(spanString);
                    }

                }
            } else {
                invalidateOptionsMenu();
            }
        }
    };

    /**
     * Fetches the view model again through the provider, which returns the same instance for this
     * activity. SENDING replaces the invite item with a progress layout, SUCCESS and FAILED branch
     * off, and other states are ignored. This assumes onCreateOptionsMenu has already set
     * inviteMenuItem.
     */
    private Observable.OnPropertyChangedCallback viewModelStateCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            InviteViewModel.InviteState state = ViewModelProviders.of(SendInvitationActivity.this).
                    get(InviteViewModel.class).getState().get();
            if(state == InviteViewModel.InviteState.SENDING) {
                inviteMenuItem.setActionView(R.layout.toolbar_item_progress);
            } else if(state == InviteViewModel.InviteState.SUCCESS) {
                onSuccess();
            } else if(state == InviteViewModel.InviteState.FAILED) {
                showErrorDialog();
            }
        }
    };

    /**
     * Registered with this activity as lifecycle owner, so LiveData delivers changes only while it
     * is active. A new phone number re-checks whether the items should be enabled.
     */
    private Observer<PhoneNumber> contactObserver = new Observer<PhoneNumber>() {
        @Override
        public void onChanged(@Nullable PhoneNumber phoneNumber) {
            updateMenuState();
        }
    };

    /**
     * Fires when the input switches between phone and email. The Boolean is ignored and only the
     * view model's current validity counts.
     */
    private Observer<Boolean> inviteEnabledObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(@Nullable Boolean useEmail) {
            updateMenuState();
        }
    };

    private Observer<Boolean> validityObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(@Nullable Boolean useEmail) {
            updateMenuState();
        }
    };



    /**
     * An inner class, so it can read mIsInviteInternal and inviteFromSendInvite. onCreate sets
     * both before building the adapter. It holds exactly one page.
     */
    public class InvitePagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments = new ArrayList<>();

        public InvitePagerAdapter(FragmentManager fm, UserRelation existingRelation) {
            super(fm);
            // Creates the fragment eagerly in the constructor, and getItem returns that same
            // instance. The first argument is true only when no existing relation was passed in.
            fragments.add(InputUserInfoFragment.newInstance(existingRelation == null, mIsInviteInternal, inviteFromSendInvite));
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    private static final String TAG = "SendInvitationActivity";
    /**
     * Read in onCreate as a Parceler-wrapped UserRelationVO. None of the factory methods in this
     * class set it.
     */
    private static final String KEY_EXISTING_RELATION =  "relation";
    private static final String KEY_OPEN_RELATION_CHAT = "open_relation_chat";
    private static final String KEY_OPEN_PROFILE = "open_profile";
    private static final String KEY_INVITE_INTERNAL_USER = "invite_internal_user";
    private static final String KEY_FROM_SEND_INVITE = "invite_from_send_invite";
    private static final String KEY_IS_FROM_DIRECT_CONVERSATION = "is_from_direct_conversation";
    private static final String KEY_IS_FROM_GROUP_CONVERSATION = "is_from_group_conversation";

    /**
     * Sent through LocalBroadcastManager. Each instance that registered closeReceiver finishes on
     * receipt, so one send closes every open copy of this screen.
     */
    private static final String ACTION_CLOSE_ACTIVITY = "action_close_activity";
    /**
     * Broadcast from onClose after an internal invite. Nothing in this class listens for it.
     */
    private static final String ACTION_INVITE_INTERNAL_USER_SUCCESS = "action_invite_internal_user_success";

    /**
     * Lets onClickPositive tell the retry button of the error dialog apart from buttons of other
     * CommonDialogs.
     */
    private static final String TAG_ERROR_DIALOG = "dialog_error";
    /**
     * Replaced on each direct-conversation attempt, after cleanup of the previous one. Detached
     * and cleaned up in onDestroy.
     */
    private UserProfileContract.UserProfilePresenter profilePresenter;

    private MenuItem nextMenuItem;
    private MenuItem inviteMenuItem;
    /**
     * onCreate sets at most one of these two: when the intent carries KEY_OPEN_RELATION_CHAT,
     * KEY_OPEN_PROFILE is not read.
     */
    private boolean openRelationChat;
    private boolean openProfile;

    /**
     * Chooses between inviteInternal and invite, the screen title, the fragment argument and the
     * route taken after success.
     */
    private boolean mIsInviteInternal;

    /**
     * When true, the title is Send_Invitation whatever the internal flag says. The value is also
     * passed to the input fragment.
     */
    private boolean inviteFromSendInvite;

    /**
     * Chooses the route after success. mIsFromGroupConversation also renames the invite item to an
     * upper-case Add.
     */
    private boolean mIsFromDirectConversation;
    private boolean mIsFromGroupConversation;
    /**
     * Holds the conversation chooser dialog so that onDestroy can dismiss it if it is still
     * showing.
     */
    private AlertDialog dialog;

    /**
     * An Application context has no activity task, and Android requires FLAG_ACTIVITY_NEW_TASK to
     * start an activity from such a context. The same check repeats in each factory below.
     */
    public static Intent newInternalInviteIntent(Context context) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if(context instanceof Application) {
             intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(KEY_INVITE_INTERNAL_USER, true);
        return intent;
    }

    /**
     * Same as the internal invite, plus KEY_FROM_SEND_INVITE, which switches the title to
     * Send_Invitation.
     */
    public static Intent newInternalInviteFromSendIntent(Context context) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if(context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(KEY_INVITE_INTERNAL_USER, true);
        intent.putExtra(KEY_FROM_SEND_INVITE, true);
        return intent;
    }

    /**
     * The internal extra is absent, so it defaults to false and the client invite path is used.
     */
    public static Intent newOpenRelationChatIntent(Context context) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if(context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(KEY_OPEN_RELATION_CHAT, true);
        return intent;
    }

    /**
     * On success, isInternal chooses between looking the user up by email or phone and using the
     * created relation.
     */
    public static Intent newDirectConversationIntent(Context context, boolean isInternal) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if(context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(KEY_IS_FROM_DIRECT_CONVERSATION, true);
        intent.putExtra(KEY_INVITE_INTERNAL_USER, isInternal);
        return intent;
    }

    /**
     * On success, the added contact is posted on EventBus and the screen closes without opening a
     * chat.
     */
    public static Intent newGroupConversationIntent(Context context, boolean isInternal) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if(context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(KEY_IS_FROM_GROUP_CONVERSATION, true);
        intent.putExtra(KEY_INVITE_INTERNAL_USER, isInternal);
        return intent;
    }

    /**
     * openChat sets exactly one of the two routing extras. Both variants are marked as coming from
     * send invite.
     */
    public static Intent newRelationInviteIntent(Context context, boolean openChat) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if(context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if(openChat) {
            intent.putExtra(KEY_OPEN_RELATION_CHAT, true);
        } else {
            intent.putExtra(KEY_OPEN_PROFILE, true);
        }
        intent.putExtra(KEY_FROM_SEND_INVITE, true);
        return intent;
    }

    /**
     * The openProfile flag is later passed on to CreateSocialChannelActivity when Next is pressed.
     */
    public static Intent newOpenProfileIntent(Context context) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if(context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(KEY_OPEN_PROFILE, true);
        return intent;
    }

    /**
     * The callbacks are attached before the existing relation fills the fields, so those set calls
     * already fire propertyChangedCallback. The pager adapter is built last because it reads flags
     * parsed from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_invite_user);

        IntentFilter filter = new IntentFilter(ACTION_CLOSE_ACTIVITY);
        // Unregistered in onDestroy. The local manager keeps this broadcast inside the app
        // process.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);

        viewModel = obtainViewModel();
        viewModel.getFirstName().addOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getLastName().addOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getEmail().addOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getCountryCode().addOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getState().addOnPropertyChangedCallback(viewModelStateCallback);
        viewModel.getMatchedMember().addOnPropertyChangedCallback(propertyChangedCallback);
        // The LiveData observers are bound to the activity lifecycle. The ObservableField
        // callbacks above have no lifecycle and are removed by hand in onDestroy.
        viewModel.getPhoneNumber().observe(this, contactObserver);
        viewModel.getUsePhone().observe(this, inviteEnabledObserver);
        viewModel.getPhoneMode().addOnPropertyChangedCallback(propertyChangedCallback);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        viewPager = (ViewPager) super.findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(this);

        UserRelation existingRelation = null;

        //initialize existing relation if applicable.
        if(getIntent() != null) {
            // Only a UserRelationVO payload is used. Any other unwrapped object leaves
            // existingRelation null.
            Parcelable param = getIntent().getParcelableExtra(KEY_EXISTING_RELATION);
            Object unwrapped = Parcels.unwrap(param);
            if(unwrapped instanceof UserRelationVO) {
                existingRelation = ((UserRelationVO)unwrapped).toUserRelation();
                String firstName = existingRelation.getFirstName();
                String lastName = existingRelation.getLastName();
                String email = existingRelation.getEmail();
                // Empty values are skipped, so the view model keeps whatever it already holds for
                // that field.
                if(!TextUtils.isEmpty(firstName)) {
                    viewModel.getFirstName().set(firstName);
                }
                if(!TextUtils.isEmpty(lastName)) {
                    viewModel.getLastName().set(lastName);
                }
                if(!TextUtils.isEmpty(email)) {
                    viewModel.getEmail().set(email);
                }
            }

            // Uses hasExtra then else-if. An intent with both keys only sets openRelationChat.
            if(getIntent().hasExtra(KEY_OPEN_RELATION_CHAT)) {
                openRelationChat =getIntent().getBooleanExtra(KEY_OPEN_RELATION_CHAT, false);;
            } else if(getIntent().hasExtra(KEY_OPEN_PROFILE)) {
                openProfile = getIntent().getBooleanExtra(KEY_OPEN_PROFILE, false);
            }

            mIsInviteInternal = getIntent().getBooleanExtra(KEY_INVITE_INTERNAL_USER, false);
            inviteFromSendInvite = getIntent().getBooleanExtra(KEY_FROM_SEND_INVITE, false);

            mIsFromDirectConversation = getIntent().getBooleanExtra(KEY_IS_FROM_DIRECT_CONVERSATION, false);
            mIsFromGroupConversation = getIntent().getBooleanExtra(KEY_IS_FROM_GROUP_CONVERSATION, false);
            // No factory in this class sets "extra_email_off", so setInternal gets false unless
            // the caller adds that extra.
            boolean emailOff = getIntent().getBooleanExtra("extra_email_off", false);
            viewModel.setInternal(emailOff);

            Log.d(TAG, "onCreate: mIsFromDirectConversation={}, mIsFromGroupConversation={}", mIsFromDirectConversation, mIsFromGroupConversation);
        }

        // Always called, with null when no relation came in, so the view model's relation matches
        // this launch.
        viewModel.setExistingRelation(existingRelation);

        // Example: newInternalInviteFromSendIntent sets both flags, so the title is
        // Send_Invitation. newInternalInviteIntent gives Menu_Invite_Internal_User. Every other
        // factory gives Menu_Invite_Client.
        String title = inviteFromSendInvite ? getString(R.string.Send_Invitation) :
                getString(mIsInviteInternal ? R.string.Menu_Invite_Internal_User : R.string.Menu_Invite_Client);
        getSupportActionBar().setTitle(title);

        pagerAdapter = new InvitePagerAdapter(getSupportFragmentManager(), existingRelation);
        viewPager.setAdapter(pagerAdapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Re-inflating on each invalidateOptionsMenu creates new items. This swaps both item
        // fields and drops any progress action view. The invite item is forced visible; the next
        // item keeps the visibility set in the menu resource.
        getMenuInflater().inflate(R.menu.menu_invite_new_client, menu);

        inviteMenuItem = menu.findItem(R.id.menu_invite);
        nextMenuItem = menu.findItem(R.id.menu_next);
        inviteMenuItem.setVisible(true);
        updateMenuState();
        return true;
    }

    @Override
    protected void onDestroy() {

        // These removals mirror the registrations in onCreate. The view model can outlive this
        // activity, and any callback left on its fields would keep a reference to the destroyed
        // instance.
        viewModel.getFirstName().removeOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getLastName().removeOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getEmail().removeOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getCountryCode().removeOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getState().removeOnPropertyChangedCallback(viewModelStateCallback);
        viewModel.getMatchedMember().removeOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getPhoneMode().removeOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getUsePhone().removeObserver(inviteEnabledObserver);
        viewModel.getPhoneNumber().removeObserver(contactObserver);

        if(viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        // Dismissing here keeps a still-showing dialog from outliving its window when the activity
        // is destroyed.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Detaches the view first, then cleans up, so the presenter no longer calls back into this
        // finished activity.
        if(profilePresenter != null) {
            profilePresenter.detachView();
            profilePresenter.cleanup();
            profilePresenter = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Invite sends straight away. Next opens the social-channel flow instead. super is still
        // called, and its result is returned.
        if (id == R.id.menu_invite) {
            sendInvitation();
        } else if(id == R.id.menu_next) {
            openCreateSocialChannel();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        // Only the error dialog's Retry sends again. Positive clicks on other tagged dialogs stop
        // at the base class.
        if(TAG_ERROR_DIALOG.equals(dialog.getTag())) {
            sendInvitation();
        }
    }

    private boolean isInviteEnabled() {
        return viewModel.isInputValid();
    }

    /**
     * Colours come from theme attributes, with 0 as the fallback if an attribute is missing. Only
     * visible items are touched, and both items share the same enabled state.
     */
    private void updateMenuState() {
        boolean isEnabled = isInviteEnabled();
        if(inviteMenuItem != null && inviteMenuItem.isVisible()) {
            inviteMenuItem.setEnabled(isEnabled);
            SpannableString style;
            if(mIsFromGroupConversation) {
                // In a group conversation the invite title is replaced by the upper-cased Add
                // string instead of the menu resource title.
                style = new SpannableString(getString(R.string.Add).toUpperCase());
            } else {
                style = new SpannableString(inviteMenuItem.getTitle());
            }
            style.setSpan(new ForegroundColorSpan(MaterialColors.getColor(this,
                            isEnabled ?  R.attr.colorPrimary : R.attr.colorOnDisabled, 0)),
                    0, style.length(), 0);
            inviteMenuItem.setTitle(style);

        }

        if(nextMenuItem != null && nextMenuItem.isVisible()) {
            nextMenuItem.setEnabled(isEnabled);
            SpannableString style = new SpannableString(AppContext.getString(R.string.Next));
            style.setSpan(new ForegroundColorSpan(MaterialColors.getColor(this,
                            isEnabled ?  R.attr.colorPrimary : R.attr.colorOnDisabled, 0)),
                    0, style.length(), 0);
            nextMenuItem.setTitle(style);

        }

    }

    private void onNavigationClicked(View v) {
        // Leaving through the up arrow only finishes this instance. It sends no close broadcast
        // and posts no contact event.
        finish();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * The result does not come back here; it arrives later through viewModelStateCallback as
     * SENDING, then SUCCESS or FAILED.
     */
    private void sendInvitation() {
        //hide keyboard.
        DimenUtil.hideKeyboard(this);

        if(mIsInviteInternal) {
            viewModel.inviteInternal();
        } else {
            viewModel.invite();
        }
    }

    private void showErrorDialog() {
        // Rebuilding the menu removes the spinner that SENDING put on the invite item.
        invalidateOptionsMenu();

        CommonDialog.AlertDialogBuilder builder = new CommonDialog.
                AlertDialogBuilder(this);
        int error = viewModel.getErrorCode();
        // Error code 3000 gets the no-connection title and message. Any other code gets the
        // generic retry wording.
        if(error == 3000) {
            builder.setTitle(R.string.No_Internet_Connection).
                    setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.setTitle(R.string.Something_went_wrong).
                    setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        // Passing this as the positive listener sends Retry to onClickPositive, where
        // TAG_ERROR_DIALOG triggers sendInvitation again.
        builder.setPositiveButton(R.string.Retry, this).setNegativeButton(R.string.Dismiss);
        showDialog(builder.create(), TAG_ERROR_DIALOG);
    }

    private void onSuccess() {

        inviteMenuItem.setActionView(null);

        // The 100 ms delay runs onInviteSuccess after the spinner is cleared. onInviteSuccess
        // checks isFinishing because the activity may close in the meantime.
        handler.postDelayed(this::onInviteSuccess, 100);
    }

    /**
     * The first matching branch wins. Example: newDirectConversationIntent with isInternal true
     * leads to createDirectConversationWithInternal. A plain client invite with no flags ends in
     * the conversation dialog.
     */
    private void onInviteSuccess() {
        if(isFinishing()) {
            return;
        }
        Log.d(TAG, "onSuccess: mIsInviteInternal={}, mIsFromDirectConversation={}, mIsFromGroupConversation={}", mIsInviteInternal, mIsFromDirectConversation, mIsFromGroupConversation);
        if (mIsFromDirectConversation) {
            if (mIsInviteInternal) {
                createDirectConversationWithInternal();
            } else {
                createDirectConversationWithClient();
            }
        } else if (mIsFromGroupConversation) {
            notifyContactAdded();
            finish();
        } else if (mIsInviteInternal) {
            onClose();
        } else {
            showConversationDialog();
        }
    }

    private void createDirectConversationWithClient() {
        Log.d(TAG, "createDirectConversationWithClient: ");
        // The created relation may be null. In that case createDirectConversation logs a warning
        // and returns, and the screen stays open.
        createDirectConversation(viewModel.getCreatedRelation());
    }

    /**
     * Email is tried before phone. A failed lookup only hides the progress and the user stays
     * here. If both values are empty, nothing is shown and nothing happens.
     */
    private void createDirectConversationWithInternal() {
        Log.d(TAG, "createDirectConversationWithInternal: ");
        String email = viewModel.getEmail().get();
        String phoneNumber = viewModel.getPhoneE164();
        if (!TextUtils.isEmpty(email)) {
            showProgress();
            viewModel.findByEmail(email, new Callback<GroupMember>() {
                @Override
                public void onCompleted(GroupMember groupMember) {
                    createDirectConversation(groupMember);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    hideProgress();
                }
            });
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            showProgress();
            viewModel.findByPhone(phoneNumber, new Callback<GroupMember>() {
                @Override
                public void onCompleted(GroupMember groupMember) {
                    createDirectConversation(groupMember);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    hideProgress();
                }
            });
        }
    }

    private void createDirectConversation(@NonNull UserBase contact) {
        if (contact == null) {
            Log.w(TAG, "createDirectConversation: invalid peer!");
            return;
        }

        if (profilePresenter != null) {
            profilePresenter.cleanup();
            profilePresenter = null;
        }
        profilePresenter = new TeamDetailPage();
        profilePresenter.setData(contact);
        profilePresenter.attachView(new UserProfileContract.UserProfileView() {
            @Override
            public void showProgress() {

            }

            @Override
            public void hideProgress() {
                // This is the only callback that ends the flow: it hides progress, broadcasts
                // close to every instance, then finishes this one. showError only logs and leaves
                // the screen open.
                SendInvitationActivity.this.hideProgress();
                Intent broadcast = new Intent(ACTION_CLOSE_ACTIVITY);
                LocalBroadcastManager.getInstance(SendInvitationActivity.this).sendBroadcast(broadcast);
                SendInvitationActivity.this.finish();
            }

            @Override
            public void showError(String errMsg) {
                Log.e(TAG, "showError: errorMsg={}", errMsg);
            }

            @Override
            public void updateState(UserBase peer) {

            }

            @Override
            public void showUserBinders(List<UserBinder> topics) {

            }

            @Override
            public void showMeetPreparing() {

            }

            @Override
            public void showMeetStarted(UserBase model) {

            }

            @Override
            public void showMeetError() {

            }

            @Override
            public void refreshCallButton() {

            }

            @Override
            public void showRelationDeleted() {

            }
        });
        // The outcome of the chat request comes back only through the view attached above.
        profilePresenter.startChat(false);
    }

    /**
     * Wraps the created relation in a one-item ContactInfo list for CreateChatActivity. This
     * method does not finish the activity itself.
     */
    private void startGroupConversation() {
        UserRelation contact = viewModel.getCreatedRelation();
        List<ContactInfo> users = new ArrayList<>();
        users.add(new ContactInfo(contact));
        startActivity(CreateChatActivity.newIntent(this, users));
    }

    /**
     * Keys the event on the email when one is present, otherwise on the E.164 phone, which may be
     * empty. The payload goes to the default EventBus, whose subscribers live elsewhere.
     */
    private void notifyContactAdded() {
        Log.d(TAG, "notifyContactAdded: ");
        String email = viewModel.getEmail().get();
        String phoneNumber = viewModel.getPhoneE164();
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(email)) {
            bundle.putBoolean("extra_arg_is_email", true);
            bundle.putString("extra_arg_contacts_key", email);
        } else {
            bundle.putBoolean("extra_arg_is_email", false);
            bundle.putString("extra_arg_contacts_key", phoneNumber);
        }
        ItemPayload payload = new ItemPayload(205);
        payload.setExtras(bundle);
        EventBus.getDefault().post(payload);
    }

    /**
     * The next screen opens only when the view model needs no check. Otherwise only
     * checkCurrentInput runs. getUsePhone must hold a non-null value here, because its Boolean is
     * unboxed.
     */
    private void openCreateSocialChannel() {
        if(viewModel.isCheckRequired()) {
            viewModel.checkCurrentInput();
        } else {
            //hide keyboard.
            DimenUtil.hideKeyboard(this);

            if (viewModel.getUsePhone().getValue()) {
                // The phone path passes a null email. The email path below passes null for both
                // phone forms.
                startActivity(CreateSocialChannelActivity.createNewClientIntent(this, viewModel.getFirstName().get(),
                        viewModel.getLastName().get(), null,
                        viewModel.getPhoneE164(),
                        viewModel.getPhoneInternational(),
                        openProfile));
            } else {
                startActivity(CreateSocialChannelActivity.createNewClientIntent(this, viewModel.getFirstName().get(),
                        viewModel.getLastName().get(), viewModel.getEmail().get(), null, null,
                        openProfile));
            }
        }
    }

    private             void onNewGroupConversation(DialogInterface dialog, int which) {

        startGroupConversation();
    }

    private             void onNewDirectConversation(DialogInterface dialog, int which) {
        createDirectConversation(viewModel.getCreatedRelation());
    }

    /**
     * Static because it uses only the dialog passed in. Dismissing the dialog then runs
     * onDialogDismissed.
     */
    private             static void onSkip(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Alert dialog buttons dismiss the dialog after their click handler runs. So the group, direct
     * and skip choices all end here in onClose.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        onClose();
    }

    /**
     * Always posts the contact event first. An internal invite also broadcasts its success action.
     * The close broadcast then finishes every instance, and the direct finish covers this one.
     */
    private void onClose() {
        Log.d(TAG, "onClose: ");
        notifyContactAdded();
        Log.d(TAG, "onClose: mIsFromDirectConversation={}, mIsFromGroupConversation={}, mIsInviteInternal={}", mIsFromDirectConversation, mIsFromGroupConversation, mIsInviteInternal);
        if (mIsInviteInternal) {
            Intent intent = new Intent(ACTION_INVITE_INTERNAL_USER_SUCCESS);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        Intent broadcast = new Intent(ACTION_CLOSE_ACTIVITY);
        LocalBroadcastManager.getInstance(SendInvitationActivity.this).sendBroadcast(broadcast);
        finish();
    }

    private InviteViewModel obtainViewModel() {
        return ViewModelProviders.of(this).get(InviteViewModel.class);
    }

    /**
     * The name falls back to an empty string when there is no created relation. Because the dialog
     * cannot be cancelled, back or an outside tap cannot close it; only the three buttons can.
     */
    private void showConversationDialog() {
        UserBase userRelation = viewModel.getCreatedRelation();
        androidx.appcompat.app.AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.title_invitation_sent)
                .setMessage(getString(R.string.start_conversation_with,
                        userRelation != null ? userRelation.getName() : ""))
                .setPositiveButton(R.string.new_group_conversation, this::onNewGroupConversation)
                .setNegativeButton(R.string.new_direct_conversation, this::onNewDirectConversation)
                .setNeutralButton(R.string.Skip, SendInvitationActivity::onSkip)
                .setCancelable(false);
        dialog = builder.create();
        dialog.setOnDismissListener(this::onDialogDismissed);
        dialog.show();
    }

    /**
     * The intent filter already limits delivery to ACTION_CLOSE_ACTIVITY, and the action is
     * checked again before finishing.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(ACTION_CLOSE_ACTIVITY.equals(action)) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_ACTIVITY");
                SendInvitationActivity.this.finish();
            }
        }
    };
}
