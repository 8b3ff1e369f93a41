/*
 * Backs an invite form: it holds bindable name, email, phone and country fields, validates them,
 * and runs a two-step flow in which the entered email or E.164 phone is first looked up among
 * group members and only then an invitation is sent. invite() and inviteInternal() are the entry
 * points; while the input differs from the last checked value they start a lookup that fills
 * matchedMember and registrationStatus, and a later call with unchanged input either sends or
 * re-notifies the match. Sending goes through the ChatFileService built in the constructor, either
 * confirming an existing relation or creating a new one, with progress reported through
 * inviteState and errorCode. usePhone decides whether email or phone is used at every step, and
 * the asynchronous callbacks write these shared fields directly as results arrive.
 */
package com.belrazo.mepsdk.provision;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import app.callback.BinderService;
import app.callback.Callback;
import app.callback.ChatFileService;
import app.callback.FeedServiceImpl;
import app.callback.TeamManager;
import app.callback.UserRelationInteractorImpl;
import app.binder.model.GroupMember;
import app.binder.model.UserRelation;
import app.board.SessionManager;
import app.util.UrlUtils;

public class InviteViewModel extends AndroidViewModel {
    private static final String TAG = "b";
    /**
     * Passed as the final flag to both updateFile and createFileWithMetadata; set only through
     * setInternal.
     */
    private boolean internal = false;
    private ObservableField<String> firstName = new ObservableField<>();
    private ObservableField<String> lastName = new ObservableField<>();
    private ObservableField<String> phoneText = new ObservableField<>();
    private ObservableField<String> email = new ObservableField<>();
    private ObservableField<String> countryCode = new ObservableField<>();
    private ObservableField<InviteState> inviteState = new ObservableField<>();
    private ObservableInt errorCode = new ObservableInt();
    private ObservableField<Boolean> phoneMode = new ObservableField<>();
    private ObservableField<GroupMember> matchedMember = new ObservableField<>();
    /**
     * Starts as NONE, but each lookup resets it to null before querying, and null afterwards means
     * the match raised no conflict.
     */
    private ObservableField<InviteViewModel.RegistrationStatus> registrationStatus = new ObservableField(RegistrationStatus.NONE);
    /**
     * Parsed phone number supplied by the view; while it is null both formatted getters return
     * null and phone lookups are skipped.
     */
    private MutableLiveData<Phonenumber.PhoneNumber> phoneNumber = new MutableLiveData();
    /**
     * Seeded with false in the constructor because several methods unbox getValue() directly,
     * which would throw a NullPointerException on a null value.
     */
    private MutableLiveData<Boolean> usePhone = new MutableLiveData();
    /**
     * When present, lookups are skipped and sendInvite confirms this relation instead of creating
     * a new one.
     */
    private UserRelation existingRelation;
    private UserRelation createdRelation;
    private ChatFileService inviteService;
    /**
     * Last email that finished a lookup (found or not); isCheckRequired compares the current input
     * against it so each value is looked up once.
     */
    private String checkedEmail;
    private String checkedPhone;
    /**
     * When true, a matched client member is not checked for assignment or name, so the status
     * falls through to the email or phone in-use case.
     */
    private boolean inviteInternal;
    private String channelId;

    /**
     * The constructor fixes the initial observable state and creates the single service instance
     * used for every send in this view model.
     */
    public InviteViewModel(@NonNull Application application) {
        super(application);
        this.matchedMember.set(null);
        this.registrationStatus.set(InviteViewModel.RegistrationStatus.NONE);
        this.usePhone.setValue(false);
        this.inviteService = new UserRelationInteractorImpl();
        this.inviteService.init(LoggerProvider.getInstance(), null);
    }

    /**
     * Forces the next invite call to look the email up again even if the text is unchanged.
     */
    void clearCheckedEmail() {
        this.checkedEmail = null;
    }

    void clearCheckedPhone() {
        this.checkedPhone = null;
    }

    /**
     * Reads the current session's group settings, so a session with group info must exist before
     * this is called.
     */
    boolean canInviteByEmail() {
        return SessionManager.getInstance().getSessionInfo().getGroup().isInviteByEmailEnabled();
    }

    boolean canInviteByPhone() {
        return SessionManager.getInstance().getSessionInfo().getGroup().isInviteByPhoneEnabled();
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    void setExistingRelation(UserRelation userID) {
        this.existingRelation = userID;
    }

    void loadDefaultCountry() {
        this.countryCode.set(MepClientInternal.getInvitationMessage());
    }

    ObservableField<GroupMember> getMatchedMember() {
        return this.matchedMember;
    }

    ObservableField<InviteViewModel.RegistrationStatus> getRegistrationStatus() {
        return this.registrationStatus;
    }

    UserRelation getCreatedRelation() {
        return this.createdRelation;
    }

    ObservableField<String> getLastName() {
        return this.lastName;
    }

    ObservableField<String> getPhoneText() {
        return this.phoneText;
    }

    ObservableField<String> getEmail() {
        return this.email;
    }

    ObservableField<String> getCountryCode() {
        return this.countryCode;
    }

    /**
     * Returns 0 while no send has failed, because every send path resets it to 0 before calling
     * the service.
     */
    int getErrorCode() {
        return this.errorCode.get();
    }

    ObservableField<Boolean> getPhoneMode() {
        return this.phoneMode;
    }

    ObservableField<InviteViewModel.InviteState> getState() {
        return this.inviteState;
    }

    ObservableField<String> getFirstName() {
        return this.firstName;
    }

    MutableLiveData<Phonenumber.PhoneNumber> getPhoneNumber() {
        return this.phoneNumber;
    }

    MutableLiveData<Boolean> getUsePhone() {
        return this.usePhone;
    }

    /**
     * Uses libphonenumber formatting; for example country code 1 with national number 4155550123
     * yields "+14155550123", the form used for lookups and sending.
     */
    String getPhoneE164() {
        return this.phoneNumber.getValue() == null ? null : PhoneNumberUtil.getInstance().format(this.phoneNumber.getValue(), PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * Same number in display form, for example "+1 415-555-0123".
     */
    String getPhoneInternational() {
        return this.phoneNumber.getValue() == null ? null : PhoneNumberUtil.getInstance().format(this.phoneNumber.getValue(), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    boolean isCheckRequired() {
        if (this.existingRelation != null) {
            return false;
        } else if (this.usePhone.getValue()) {
            return !TextUtils.equals(this.getPhoneE164(), this.checkedPhone);
        } else {
            return !TextUtils.equals(this.email.get(), this.checkedEmail);
        }
    }

    /**
     * First name must contain a non-space character; phone mode then requires a number
     * libphonenumber accepts as valid, email mode a non-empty address passing UrlUtils.isEmail,
     * and last name is never checked. For example, first name "  " fails regardless of the
     * contact.
     */
    boolean isInputValid() {
        String fname = this.getFirstName().get();
        boolean firstNameValid = fname != null && !TextUtils.isEmpty(fname.trim());
        boolean secondValid;
        if (this.usePhone.getValue()) {
            Phonenumber.PhoneNumber number = this.getPhoneNumber().getValue();
            secondValid = number != null && PhoneNumberUtil.getInstance().isValidNumber(number);
            return !firstNameValid ? false : secondValid;
        } else {
            secondValid = !TextUtils.isEmpty(this.getEmail().get()) && UrlUtils.isEmail(this.getEmail().get());
            return !firstNameValid ? false : secondValid;
        }
    }

    /**
     * A first call with new input only starts a lookup and sends nothing; the caller must call
     * again after the lookup settles. If a conflicting member was matched, notifyChange re-fires
     * its observers with the same member instead of sending.
     */
    void invite() {
        if (this.isCheckRequired()) {
            this.checkCurrentInput();
        } else if (this.matchedMember.get() == null) {
            this.sendInvite();
        } else {
            this.matchedMember.notifyChange();
        }
    }

    /**
     * Same decision sequence as invite, but the final step uses the internal send path.
     */
    void inviteInternal() {
        if (this.isCheckRequired()) {
            this.checkCurrentInput();
        } else if (this.matchedMember.get() == null) {
            this.sendInternalInvite();
        } else {
            this.matchedMember.notifyChange();
        }
    }

    /**
     * Only the existing-relation branch sets SENDING and clears errorCode here; createRelation2
     * does both itself.
     */
    void sendInvite() {
        Log.i(TAG, "sendInvite: mExistingRelation={}", this.existingRelation);
        if (this.existingRelation != null) {
            this.inviteState.set(InviteViewModel.InviteState.SENDING);
            this.errorCode.set(0);
            this.confirmRelation2(this.existingRelation);
        } else {
            this.createRelation2();
        }

    }

    /**
     * Trims each field while keeping nulls as null, then blanks the contact not in use, so in
     * phone mode the email argument becomes "" and in email mode the E.164 value does.
     */
    private void sendInternalInvite() {
        Log.d(TAG, "createRelation()");
        String firstName = this.firstName.get() == null ? this.firstName.get() : this.firstName.get().trim();
        String lastName = this.lastName.get() == null ? this.lastName.get() : this.lastName.get().trim();
        String phone = this.phoneText.get() == null ? this.phoneText.get() : this.phoneText.get().trim();
        String email = this.email.get() == null ? this.email.get() : this.email.get().trim();
        String emailAddr = email;
        // The raw phone text is still passed alongside the E.164 form, whichever mode is selected.
        String phoneE164 = this.getPhoneE164();
        if (this.usePhone.getValue()) {
            emailAddr = "";
        } else {
            phoneE164 = "";
        }

        // With no service the method returns without touching inviteState, so observers see no
        // change.
        if (this.inviteService != null) {
            this.inviteState.set(InviteViewModel.InviteState.SENDING);
            this.errorCode.set(0);
            this.inviteService.updateFile(firstName, lastName, emailAddr, phoneE164, phone, this.internal, new Callback<Void>() {
                public void onCompleted(Void result) {
                    Log.i(TAG, "invite internal: success");
                    InviteViewModel.this.inviteState.set(InviteViewModel.InviteState.SUCCESS);
                }

                public void onError(int errorCode, String message) {
                    InviteViewModel.this.errorCode.set(errorCode);
                    Log.e(TAG, "invite internal: errorCode={}, message={}", errorCode, message);
                    InviteViewModel.this.inviteState.set(InviteViewModel.InviteState.FAILED);
                }
            });
        }

    }

    void setInviteInternal(boolean inviteIntl) {
        Log.d(TAG, "setInviteInternal: inviteInternal={}", inviteIntl);
        this.inviteInternal = inviteIntl;
    }

    /**
     * Dispatches to the lookup matching the current mode; the phone lookup receives the E.164
     * string.
     */
    void checkCurrentInput() {
        if (this.usePhone.getValue()) {
            this.checkPhone(this.getPhoneE164());
        } else {
            this.checkEmail2(this.email.get());
        }

    }

    /**
     * Forwards the lookup result to the optional callback only; unlike checkEmail2 it changes no
     * state of this view model.
     */
    void findByEmail(final String emailAddr, final Callback<GroupMember> callback) {
        (new TeamManager()).loadBinderById(emailAddr, new Callback<GroupMember>() {
            public void onCompleted(GroupMember user) {
                Log.i(TAG, "findByEmailAddress() onCompleted, bizGroupMember={}", user);
                if (callback != null) {
                    callback.onCompleted(user);
                }

            }

            public void onError(int errorCode, String message) {
                Log.d(TAG, "findByEmailAddress() onError, errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }

            }
        });
    }

    /**
     * Phone counterpart of findByEmail, with the same pass-through behaviour and no state changes.
     */
    void findByPhone(final String phoneNumber, final Callback<GroupMember> callback) {
        (new TeamManager()).loadMiviBex(phoneNumber, new Callback<GroupMember>() {
            public void onCompleted(GroupMember user) {
                Log.i(TAG, "findByPhoneNumber() onCompleted, bizGroupMember={}", user);
                if (callback != null) {
                    callback.onCompleted(user);
                }

            }

            public void onError(int errorCode, String message) {
                Log.d(TAG, "findByPhoneNumber() onError, errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }

            }
        });
    }

    /**
     * Checks are ordered: deactivation wins, then a client member (unless inviteInternal) is
     * tested for an existing relation and then for a name mismatch, else the in-use status for the
     * checked contact is set. A client member that is unassigned with matching names leaves the
     * status untouched, null after a lookup reset. A null last name compares as "", so entering
     * "Ann" with no last name against a member whose last name is null still gives
     * USER_ALREADY_EXISTS_WITH_DIFF_NAME, because TextUtils.equals("", null) is false.
     */
    private void updateRegisteredStatus(@NonNull GroupMember member, boolean isCheckingEmail, boolean isCheckingPhone) {
        Log.d(TAG, "updateAccountRegisteredStatus: emailAddress={}, phoneNumber={}", isCheckingEmail, isCheckingPhone);
        String firstName = this.firstName.get() == null ? this.firstName.get() : this.firstName.get().trim();
        String lastName = this.lastName.get() == null ? "" : this.lastName.get().trim();
        Log.d(TAG, "updateAccountRegisteredStatus: first name = {}, last name = {}", firstName, lastName);
        if (member.isDeactivated()) {
            this.registrationStatus.set(InviteViewModel.RegistrationStatus.USER_DEACTIVATED);
        } else if (member.isClient() && !this.inviteInternal) {
            // 1. Check if the user that wants to be provisioned is already assigned to you
            if (SessionManager.getInstance().getMeetingState().getRelationForUser(member.getUserId()) != null) {
                this.registrationStatus.set(InviteViewModel.RegistrationStatus.CLIENT_ALREADY_ASSIGNED_TO_YOU);
            } else if (!TextUtils.equals(firstName, member.getFirstName()) || !TextUtils.equals(lastName, member.getLastName())) {
                // 2. The user is yours but with a different name to the one you want to provision them with
                this.registrationStatus.set(InviteViewModel.RegistrationStatus.USER_ALREADY_EXISTS_WITH_DIFF_NAME);
            }
        } else if (isCheckingEmail) {
            this.registrationStatus.set(InviteViewModel.RegistrationStatus.EMAIL_ALREADY_IN_USE);
        } else if (isCheckingPhone) {
            this.registrationStatus.set(InviteViewModel.RegistrationStatus.PHONE_ALREADY_IN_USE);
        }

        Log.d(TAG, "updateAccountRegisteredStatus: new status = {}", this.registrationStatus);
    }

    /**
     * Does nothing at all when the address is null or equals the last checked one, so no callback
     * fires and state stays as it was.
     */
    private void checkEmail2(final String emailAddr) {
        Log.d(TAG, "checkEmail(), email={}", emailAddr);
        if (this.existingRelation != null) {
            this.matchedMember.set(null);
        } else if (emailAddr != null && !TextUtils.equals(emailAddr, this.checkedEmail)) {
            // SENDING doubles as the busy indicator during the lookup and is cleared back to null
            // when it ends.
            this.inviteState.set(InviteViewModel.InviteState.SENDING);
            this.registrationStatus.set(null);
            (new TeamManager()).loadBinderById(emailAddr, new Callback<GroupMember>() {
                public void onCompleted(GroupMember user) {
                    Log.i(TAG, "checkEmail() onCompleted, bizGroupMember={}", user);
                    InviteViewModel.this.inviteState.set(null);
                    if (user != null) {
                        InviteViewModel.this.updateRegisteredStatus(user, true, false);
                        // Recording the address only after a match is evaluated means a repeat
                        // invite with the same input goes on to send or re-notify.
                        InviteViewModel.this.checkedEmail = emailAddr;
                        // A null status means the member raised no conflict; set(null) does not
                        // notify when the value is already null, hence the explicit notifyChange
                        // so observers still react.
                        if (InviteViewModel.this.registrationStatus.get() == null) {
                            InviteViewModel.this.matchedMember.set(null);
                            InviteViewModel.this.matchedMember.notifyChange();
                        } else {
                            InviteViewModel.this.matchedMember.set(user);
                        }
                    } else {
                        // Calls this callback's own onError, so a null result is handled exactly
                        // like a failed lookup.
                        this.onError(404, "Email not found");
                    }

                }

                // Any error, including not found, counts as no match: the address is recorded as
                // checked so the next invite sends.
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "checkEmail() onError, errorCode={}, message={}", errorCode, message);
                    InviteViewModel.this.inviteState.set(null);
                    InviteViewModel.this.checkedEmail = emailAddr;
                    // Either clearing a previous match or, when already null, a forced
                    // notification tells observers the check finished.
                    if (InviteViewModel.this.matchedMember.get() != null) {
                        InviteViewModel.this.matchedMember.set(null);
                    } else {
                        InviteViewModel.this.matchedMember.notifyChange();
                    }

                }
            });
        }

    }

    /**
     * Mirror of checkEmail2 for the E.164 number; a null number (nothing parsed) skips the lookup
     * entirely.
     */
    private void checkPhone(final String phoneNumber) {
        Log.d(TAG, "checkPhoneNumber(), phoneNumber={}", phoneNumber);
        if (this.existingRelation != null) {
            this.matchedMember.set(null);
        } else if (phoneNumber != null && !TextUtils.equals(phoneNumber, this.checkedPhone)) {
            this.inviteState.set(InviteViewModel.InviteState.SENDING);
            this.registrationStatus.set(null);
            (new TeamManager()).loadMiviBex(phoneNumber, new Callback<GroupMember>() {
                public void onCompleted(GroupMember user) {
                    Log.i(TAG, "checkPhoneNumber() onCompleted, bizGroupMember={}", user);
                    InviteViewModel.this.inviteState.set(null);
                    if (user != null) {
                        InviteViewModel.this.updateRegisteredStatus(user, false, true);
                        // Recorded after the status is evaluated, as in the email path, so the
                        // same number is not looked up twice.
                        InviteViewModel.this.checkedPhone = phoneNumber;
                        if (InviteViewModel.this.registrationStatus.get() == null) {
                            InviteViewModel.this.matchedMember.set(null);
                            InviteViewModel.this.matchedMember.notifyChange();
                        } else {
                            InviteViewModel.this.matchedMember.set(user);
                        }
                    } else {
                        this.onError(404, "Phone number not found");
                    }

                }

                // Treats every failure as no match and records the number so a repeat invite
                // proceeds to sending.
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "checkPhoneNumber() onError, errorCode={}, message={}", errorCode, message);
                    InviteViewModel.this.inviteState.set(null);
                    InviteViewModel.this.checkedPhone = phoneNumber;
                    if (InviteViewModel.this.matchedMember.get() != null) {
                        InviteViewModel.this.matchedMember.set(null);
                    } else {
                        InviteViewModel.this.matchedMember.notifyChange();
                    }

                }
            });
        }

    }

    /**
     * Builds the same trimmed, mode-blanked values as sendInternalInvite, but here the raw phone
     * text precedes the email and two positions are passed as null.
     */
    private void createRelation2() {
        Log.d(TAG, "createRelation()");
        String firstName = this.firstName.get() == null ? this.firstName.get() : this.firstName.get().trim();
        String lastName = this.lastName.get() == null ? this.lastName.get() : this.lastName.get().trim();
        String phone = this.phoneText.get() == null ? this.phoneText.get() : this.phoneText.get().trim();
        String email = this.email.get() == null ? this.email.get() : this.email.get().trim();
        String phoneE164 = this.getPhoneE164();
        if (this.usePhone.getValue()) {
            email = "";
        } else {
            phoneE164 = "";
        }

        if (this.inviteService != null) {
            this.inviteState.set(InviteViewModel.InviteState.SENDING);
            this.errorCode.set(0);
            this.inviteService.createFileWithMetadata(firstName, lastName, phone, email, null, phoneE164, null, this.internal, new Callback<UserRelation>() {
                public void onCompleted(UserRelation inviteFile) {
                    Log.i(TAG, "createRelation: success");
                    // Stored so callers can read the new relation through getCreatedRelation once
                    // inviteState becomes SUCCESS.
                    InviteViewModel.this.createdRelation = inviteFile;
                    InviteViewModel.this.inviteState.set(InviteViewModel.InviteState.SUCCESS);
                }

                // The service's error code is kept for getErrorCode before the state flips to
                // FAILED, so observers reacting to FAILED can read it.
                public void onError(int errorCode, String message) {
                    InviteViewModel.this.errorCode.set(errorCode);
                    Log.e(TAG, "createRelation: errorCode={}, message={}", errorCode, message);
                    InviteViewModel.this.inviteState.set(InviteViewModel.InviteState.FAILED);
                }
            });
        }

    }

    /**
     * Asks the service for a chat id for the relation, relying on sendInvite to have set SENDING.
     * A blank id ends in FAILED, although channelId and createdRelation are still recorded first.
     */
    private void confirmRelation2(final UserRelation relation) {
        Log.d(TAG, "confirmRelation()");
        if (this.inviteService != null) {
            this.inviteService.getDownloadUrl(relation, false, new Callback<String>() {
                public void onCompleted(String chatId) {
                    Log.i(TAG, "createBelrazoChannel: chatID={}", chatId);
                    InviteViewModel.this.channelId = chatId;
                    InviteViewModel.this.createdRelation = relation;
                    if (!UrlUtils.isBlank(chatId)) {
                        InviteViewModel.this.inviteState.set(InviteViewModel.InviteState.SUCCESS);
                        // The follow-up call runs only after SUCCESS is set and when the group
                        // setting allows it; its outcome is only logged and never changes
                        // inviteState.
                        if (SessionManager.getInstance().getSessionInfo().getGroup().isSendInvitationMessageEnabled()) {
                            BinderService ms = new FeedServiceImpl();
                            // A Binder2 carrying the chat id as its object id is registered on the
                            // new service before the call, which passes the current countryCode
                            // value that loadDefaultCountry fills.
                            Binder2 binder = new Binder2();
                            binder.setObjectId(chatId);
                            ms.registerListener(binder, null);
                            ms.leaveBinder(InviteViewModel.this.getCountryCode().get(), null, null, new Callback<Void>() {
                                public void onCompleted(Void binderId) {
                                    Log.i(TAG, "forwardTextMessage: success");
                                }

                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                                }
                            });
                        }
                    } else {
                        InviteViewModel.this.inviteState.set(InviteViewModel.InviteState.FAILED);
                    }

                }

                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createBelrazoChannel: errorCode={}, message={}", errorCode, message);
                    InviteViewModel.this.errorCode.set(errorCode);
                    InviteViewModel.this.inviteState.set(InviteViewModel.InviteState.FAILED);
                }
            });
        }

    }

    /**
     * Outcome of a member lookup; NONE is the initial value and lookups replace it with null while
     * running.
     */
    public static enum RegistrationStatus {
        CLIENT_ALREADY_ASSIGNED_TO_YOU,
        USER_ALREADY_EXISTS_WITH_DIFF_NAME,
        USER_ALREADY_EXISTS_IN_CONTACTS,
        EMAIL_ALREADY_IN_USE,
        PHONE_ALREADY_IN_USE,
        USER_DEACTIVATED,
        UNKNOWN,
        NONE;

        private RegistrationStatus() {
        }
    }

    /**
     * Progress of a lookup or send; null means idle, and SENDING covers both the lookup phase and
     * the send phase.
     */
    public static enum InviteState {
        SENDING,
        SUCCESS,
        FAILED;

        private InviteState() {
        }
    }
}
