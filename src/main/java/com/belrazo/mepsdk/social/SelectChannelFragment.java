/*
 * Shows the person being invited and a list of channels to reach them through, then creates the
 * conversation through a presenter. The person comes either from a wrapped user in the arguments
 * or from separate new-client fields; onViewCreated fills the header, builds the channel list from
 * the group's integrations and only then attaches the fragment to the presenter. submit first asks
 * the presenter whether a selected email or phone is already registered, and showMemberCheckResult
 * either marks the item with an error or calls sendInvitation. The presenter then answers with
 * openChannel on success or with showError, which restores the controls and offers a retry through
 * submit.
 */
package com.belrazo.mepsdk.social;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import app.binder.model.UserRelation;
import app.binder.model.GroupMember;

import java.util.ArrayList;
import java.util.List;

import app.deeplink.AppUiUtils;

import util.UserNames;

import app.board.helpers.NameUtils;

import core.AppContext;

import org.parceler.Parcels;

import app.board.SessionManager;

import channel.ChannelPresenter;
import channel.ChannelView;

public class SelectChannelFragment extends BaseFragment implements ChannelSelector, ChannelView {
    private static final String TAG = "SelectChannelFragment";
    private ChannelPresenter presenter;

    private TextInputEditText messageInput;
    private RecyclerView recyclerView;
    private View invitationContainer;
    private ItemAdapter adapter;

    private ChannelListener listener;
    /**
     * Set by a row click or by a valid email or phone edit; while it is null, sendInvitation
     * passes null contact values and type 0.
     */
    private ItemAdapter.Item selectedItem;

    private TextView nameView;
    private TextView subtitleView;

    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    private static final String EXTRA_SHOW_BELRAZO_CHANNEL = "show_belrazo_channel";
    /**
     * Read only in the new-client branch of onViewCreated; when true, openChannel opens the
     * profile instead of the chat.
     */
    private boolean openProfile = false;

    /**
     * Unwraps the "client" parcel on every call; null, with no arguments or no stored client, is
     * what the rest of the fragment treats as the new-client case.
     */
    private UserBase getClientUser() {
        if (getArguments() == null) {
            return null;
        }
        UserObjectVO userObjectVO = (UserObjectVO) Parcels.unwrap(getArguments().getParcelable("client"));
        if (userObjectVO != null) {
            return userObjectVO.toUserObject();
        }
        return null;
    }

    /**
     * Email wins over phone. The phone is parsed with no default region, so only a number written
     * with a leading + and country code is reformatted in international style; one that fails to
     * parse is returned unchanged, as is an empty phone when there is no email.
     */
    private String formatContact(String email, String phone) {
        if (!TextUtils.isEmpty(email)) {
            return email;
        }
        if (!TextUtils.isEmpty(phone)) {
            try {
                PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(phone, null);
                return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }
        return phone;
    }

    /**
     * Locks the screen while the request runs: the rows, the message box and the dimmed invitation
     * panel; showError undoes each of these steps.
     */
    private void sendInvitation() {
        if (adapter != null) {
            adapter.selectAll(false);
        }
        if (invitationContainer != null) {
            invitationContainer.setAlpha(0.4f);
        }
        if (messageInput != null) {
            messageInput.setEnabled(false);
        }
        if (presenter != null) {
            // A blank or whitespace-only message is replaced by the default welcome text.
            String string = messageInput.getText().toString();
            if (TextUtils.isEmpty(string.trim())) {
                string = AppContext.getString(R.string.Welcome_Thank_you_for_accepting_my_invitation);
            }

            String value = this.selectedItem != null ? this.selectedItem.getValue() : null;
            String phoneNumber = this.selectedItem != null ? this.selectedItem.getPhoneNumber() : null;
            int type = this.selectedItem != null ? this.selectedItem.type : 0;
            // An existing client goes to createChannelForUser with only type and message;
            // otherwise the presenter gets the typed names plus the selected item's contact
            // values.
            if (getClientUser() == null) {
                presenter.createChannelFromInput(firstName, lastName, value, phoneNumber, type, string);
            } else {
                presenter.createChannelForUser(getClientUser(), type, string);
            }
        }
    }

    private boolean shouldShowBelrazoChannel() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean(EXTRA_SHOW_BELRAZO_CHANNEL, false);
    }

    /**
     * Writes the flag into the caller's bundle, so the bundle must not be null and the caller's
     * own instance is changed.
     */
    public static Fragment newInstance(Bundle bundle, boolean isBelrazoChannelUsed) {
        Fragment fragment = new SelectChannelFragment();
        bundle.putBoolean(EXTRA_SHOW_BELRAZO_CHANNEL, isBelrazoChannelUsed);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Fragment newInstanceForClient(UserBase userBase, boolean isBelrazoChannelUsed) {
        Fragment fragment = new SelectChannelFragment();
        Bundle args = new Bundle();
        UserObjectVO vo = new UserObjectVO();
        vo.copyFrom(userBase);
        // Stored under the key getClientUser reads back, which sends onViewCreated down the
        // existing-client branch.
        args.putParcelable("client", Parcels.wrap(vo));
        args.putBoolean(EXTRA_SHOW_BELRAZO_CHANNEL, isBelrazoChannelUsed);
        fragment.setArguments(args);
        return fragment;
    }

    private void onChannelSelected(ItemAdapter.Item item) {
        selectedItem = item;
        // Only type 0, the in-app entry, can show the invitation panel.
        updateInvitationVisibility(item.type == 0);
        if (listener != null) {
            listener.onSelectionChanged(item);
        }
    }

    private void updateInvitationVisibility(boolean isMobile) {
        // Also needs the group's welcome-message setting; invitationContainer is looked up in
        // onViewCreated, so this must run after it.
        boolean isVisible = isMobile && SessionManager.getInstance().getSessionInfo().getGroup().isWelcomeMessageEnabled();
        invitationContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showWelcomeMessage(String message) {
        if (messageInput != null) {
            messageInput.setText(message);
        }
    }

    @Override
    public void submit() {
        // Email is checked before phone, so an item valid for both is only checked by email;
        // without any valid contact the invitation is sent at once.
        if (selectedItem != null && selectedItem.isEmailValid()) {
            presenter.checkEmailRegistered(selectedItem.getValue());
        } else if (selectedItem != null && selectedItem.isPhoneValid()) {
            presenter.checkPhoneNumberRegistered(selectedItem.getPhoneNumber());
        } else {
            sendInvitation();
        }
    }

    @Override
    public void onDataChanged() {
        // Re-evaluates the welcome panel for the current selection after a data change; before any
        // selection nothing happens.
        if (selectedItem != null) {
            updateInvitationVisibility(selectedItem.type == 0);
        }
    }

    @Override
    public void showError(int code, String message) {
        Log.e(TAG, "errorCode=" + code + ",errorMessage=" + message);

        AlertDialog.Builder builder = new ColoredAlertDialogBuilder(getHostActivity());
        // Code 3000 gets the no-connection wording and every other code the generic one. Retry
        // turns loading back on and reruns submit, registration check included.
        if (code == 3000) {
            builder.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        builder.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (listener != null) {
                            listener.setLoading(true);
                        }
                        submit();
                    }
                })
                .show();

        // These run as soon as the dialog is shown, reversing sendInvitation: loading off, rows
        // selectable, input enabled, panel at full opacity.
        if (listener != null) {
            listener.setLoading(false);
        }

        if (adapter != null) {
            adapter.selectAll(true);
        }

        if (messageInput != null) {
            messageInput.setEnabled(true);
        }

        if (invitationContainer != null) {
            invitationContainer.setAlpha(1.0f);
        }
    }

    @Override
    public void showMemberCheckResult(GroupMember groupMember) {
        String errorMsg = null;
        if (groupMember != null && groupMember.isMyContact()) {
            errorMsg = getResources().getString(R.string.This_user_already_exists_in_your_contacts);
        } else if (groupMember != null && groupMember.isExistingClient()) {
            errorMsg = getResources().getString(R.string.this_client_already_exists);
        }

        // Only a member who is a contact or an existing client stops the invite. In every other
        // case, or when the selection is null, the invitation goes out.
        if (selectedItem != null && errorMsg != null) {
            // The row is redrawn with the message through updateItem and loading stops; nothing is
            // sent.
            selectedItem.setHasError(true);
            selectedItem.setErrorMessage(errorMsg);
            adapter.updateItem(selectedItem);
            listener.setLoading(false);
        } else {
            sendInvitation();
        }
    }

    @Override
    public void openChannel(UserBinder binder) {
        Intent intent = new Intent("action_close_activity");
        // The close broadcast goes out before anything opens, and the host activity is finished
        // last.
        LocalBroadcastManager.getInstance(getHostActivity()).sendBroadcast(intent);
        if (openProfile) {
            UserRelation ur = SessionManager.getInstance().getMeetingState().getUserRelationForBinder(binder);
            // Without a relation for the binder no profile opens, but the host still finishes.
            if (ur != null) {
                this.startActivity(ProfileDetailsActivity.createIntent(getHostActivity(), ur));
            }
        } else {
            new OpenChat(getContext(), null).open(binder);
        }
        getHostActivity().finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lives until onDestroy, while views attach in onViewCreated and detach in onDestroyView,
        // so the presenter can outlive a single view.
        presenter = new ChannelPresenter();
        presenter.setData(null);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UserBase clientUser = getClientUser();
        MXCoverView avatarView = view.findViewById(R.id.user_avatar);
        nameView = view.findViewById(R.id.tv_name);
        subtitleView = view.findViewById(R.id.tv_subtitle);

        boolean isClient = false;
        boolean hasEmail = false;
        boolean hasPhone = false;
        boolean isValidPhone = false;

        if (clientUser != null) {
            phoneNumber = clientUser.getPhoneNumber();
            email = clientUser.getEmail();
            hasPhone = !TextUtils.isEmpty(phoneNumber);
            // Existing client: the phone counts as valid only if it is non-empty and accepted by
            // isValidPhoneNumber.
            isValidPhone = hasPhone && AppUiUtils.isValidPhoneNumber(phoneNumber);
            hasEmail = !TextUtils.isEmpty(email);

            CoverHelper.showUserCover(avatarView, clientUser, false);
            String name = UserNames.getDisplayName(clientUser);
            nameView.setText(name);
            String contact = formatContact(email, phoneNumber);
            subtitleView.setText(contact);
        } else {
            // New client: isClient and isValidPhone are set true without checking the phone, so
            // the entry of type 30 below is enabled here. Without arguments the header stays
            // empty.
            isClient = true;
            isValidPhone = true;
            Bundle bundle = getArguments();
            if (bundle != null) {
                phoneNumber = bundle.getString("is_new_client_phone_num");
                firstName = bundle.getString("is_new_client_first_name");
                lastName = bundle.getString("is_new_client_last_name");
                email = bundle.getString("is_new_client_email");
                openProfile = bundle.getBoolean("open_profile", false);
                bundle.getString("is_new_client_format_phone_num");
                hasEmail = !TextUtils.isEmpty(email);
                hasPhone = !TextUtils.isEmpty(phoneNumber);

                UserBase user = new UserBase();
                CoverHelper.showUserCover(avatarView, user, false);
                String name = NameUtils.buildDisplayName(firstName, lastName, email, "");
                nameView.setText(name);
                String contact = formatContact(email, phoneNumber);
                subtitleView.setText(contact);
            }
        }

        recyclerView = view.findViewById(R.id.rv_channels);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        adapter = new ItemAdapter(getFragmentManager(), hasEmail, hasPhone);
        adapter.setItemClickListener(new ItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ItemAdapter.Item item) {
                onChannelSelected(item);
            }
        });
        adapter.setItemChangeListener(new ItemAdapter.ItemChangeListener() {
            @Override
            public void onPhoneChanged(ItemAdapter.Item item, PhoneNumber phoneNumber, boolean isValidPhone) {
                if (isValidPhone) {
                    selectedItem = item;
                }
                if (listener != null) {
                    listener.setCreateEnabled(isValidPhone);
                }
            }

            @Override
            public void onEmailChanged(ItemAdapter.Item item, String email, boolean isValidEmail) {
                if (isValidEmail) {
                    selectedItem = item;
                }
                if (listener != null) {
                    listener.setCreateEnabled(isValidEmail);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        List<ItemAdapter.Item> itemList = new ArrayList<>();
        if (shouldShowBelrazoChannel()) {
            // Entries go in a fixed order: in-app (type 0, icon and label -1) if the argument flag
            // is set, then types 20, 10 and 30, each only when the group has that integration.
            itemList.add(new ItemAdapter.Item(-1, -1, 0, true, email, phoneNumber));
        }
        if (SessionManager.getInstance().getSessionInfo().getGroup().hasLineIntegration()) {
            itemList.add(new ItemAdapter.Item(R.drawable.selector_social_line, R.string.social_line, 20, true, email, phoneNumber));
        }
        if (SessionManager.getInstance().getSessionInfo().getGroup().hasWechatIntegration()) {
            itemList.add(new ItemAdapter.Item(R.drawable.selector_social_wechat, R.string.social_wechat, 10, true, email, phoneNumber));
        }
        if (SessionManager.getInstance().getSessionInfo().getGroup().hasWhatsappIntegration()) {
            // Example: an existing client whose phone is missing, or present but rejected, gets
            // this entry disabled.
            boolean enabled = isClient || (hasPhone && isValidPhone);
            itemList.add(new ItemAdapter.Item(R.drawable.selector_social_whatsapp, R.string.social_whatsapp, 30, enabled, email, phoneNumber));
        }

        adapter.setItems(itemList);

        invitationContainer = view.findViewById(R.id.invitation_container);

        TextView phoneNumberRequired = view.findViewById(R.id.tv_phone_number_required);
        // Only the first matching case applies: a missing phone with type 30 available wins over a
        // missing email. A present but invalid phone hides the label; otherwise its visibility
        // stays as inflated.
        if (!hasPhone && SessionManager.getInstance().getSessionInfo().getGroup().hasWhatsappIntegration()) {
            phoneNumberRequired.setText(R.string.phone_number_is_required);
            phoneNumberRequired.setVisibility(View.VISIBLE);
        } else if (!hasEmail && (SessionManager.getInstance().getSessionInfo().getGroup().hasWechatIntegration() || SessionManager.getInstance().getSessionInfo().getGroup().hasWhatsappIntegration())) {
            phoneNumberRequired.setText(R.string.An_email_address_is_required_to_create_a_conversation_on_WeChat_and_WhatsApp);
            phoneNumberRequired.setVisibility(View.VISIBLE);
        } else if (hasPhone && !isValidPhone) {
            phoneNumberRequired.setVisibility(View.GONE);
        }

        messageInput = view.findViewById(R.id.et_msg);
        // Attaching last means callbacks such as showWelcomeMessage find messageInput and the
        // adapter already set.
        presenter.attachView(this);
    }

    @Override
    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Also stores the inflated root in the base class's mRootView.
        return mRootView = inflater.inflate(R.layout.fragment_select_channel, container, false);
    }

}
