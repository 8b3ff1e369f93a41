/*
 * Sends an invitation for a relation binder's contact by email or phone. setData prepares the
 * interactors and looks up the contact. attachView loads the binder summary and passes
 * binderObject and contact to the view once it has loaded. showInviteResult starts the invite: a
 * non-email request is resent at once, while an email request is first looked up as an existing
 * member. An existing member is reported to the view as in use. Otherwise, or when the lookup
 * fails, the contact's email or phone is updated and the invitation resent. setData must run
 * before the other methods, which use the fields it sets.
 */
package conversation;

import util.StringUtils;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.GroupMember;
import app.binder.model.UserRelation;
import app.board.SessionManager;
import app.board.UserRelationManager;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.TeamManager;
import app.callback.UserRelationInteractorImpl;

public class InvitePresenter implements AddMemberView {
    private static final String TAG = "h1";
    private UserBinder binder;

    private Binder2 binderObject;
    /**
     * Only set for relation binders; otherwise it stays null and is passed to the update and
     * resend calls as is.
     */
    private UserRelation contact;
    private UserRelationInteractorImpl interactor;
    private AddMemberListener view;
    private UserRelationManager settings;

    private BinderApi2 binderInteractor;

    /**
     * A null phone number does nothing. A found member is reported as in use; a missing member or
     * a lookup error invites the contact with an empty email.
     */
    public void checkPhoneNumber(final String phoneNumber) {
        Log.d(TAG, "checkPhoneNumber(), phoneNumber={}", phoneNumber);
        if (phoneNumber != null) {
            new TeamManager().loadMiviBex(phoneNumber, new Callback<GroupMember>() {
                @Override
                public void onCompleted(GroupMember bizGroupMember) {
                    Log.i(TAG, "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.showPhoneNumberInUse(bizGroupMember);
                        }
                    } else {
                        inviteUnregistered("", phoneNumber);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.d(TAG, "checkPhoneNumber() onError, errorCode={}, message={}", errorCode, errorMsg);
                    inviteUnregistered("", phoneNumber);
                }
            });
        }
    }

    /**
     * A non-empty email always wins and isEmail is not consulted. For example, an empty email with
     * a phone number checks the phone.
     */
    public void checkContact(boolean isEmail, final String email, final String phoneNumber) {
        if (!StringUtils.isEmpty(email)) {
            checkEmail(email);
        } else {
            checkPhoneNumber(phoneNumber);
        }
    }

    /**
     * Requires a non-null binder; it is dereferenced at once for its board id.
     */
    @Override
    public void setData(UserBinder binder) {
        this.binder = binder;
        binderInteractor = new BinderRepository();
        binderObject = new Binder2();
        binderObject.setObjectId(binder.getBoardId());
        interactor = new UserRelationInteractorImpl();
        interactor.init(LoggerProvider.getInstance(), null);
        settings = SessionManager.getInstance().getMeetingState();
        if (binder.isRelation()) {
            contact = settings.getUserRelationForBinder(binder);
        }
    }

    /**
     * Mirrors checkPhoneNumber for email: a null email does nothing, a found member is reported as
     * in use, and otherwise the contact is invited with an empty phone.
     */
    public void checkEmail(final String email) {
        Log.d(TAG, "checkEmail(), email={}", email);
        if (email != null) {
            new TeamManager().loadBinderById(email, new Callback<GroupMember>() {
                @Override
                public void onCompleted(GroupMember bizGroupMember) {
                    Log.i(TAG, "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.showEmailInUse(bizGroupMember);
                        }
                    } else {
                        inviteUnregistered(email, "");
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.d(TAG, "checkEmail() onError, errorCode={}, message={}", errorCode, errorMsg);
                    inviteUnregistered(email, "");
                }
            });
        }
    }

    /**
     * Progress stays visible until the binder summary has loaded. The listener is registered
     * before the fetch so it is in place when the load completes.
     */
    @Override
    public void attachView(AddMemberListener view) {
        this.view = view;
        if (view != null) {
            view.showProgress();
        }
        binderInteractor.addEventListener(new BinderApi2.NoOpBinderEventListener() {
            @Override
            public void onBinderLoadSuccess(boolean online) {
                if (InvitePresenter.this.view != null) {
                    InvitePresenter.this.view.onTeamMemberResult(binderObject, contact);
                    InvitePresenter.this.view.hideProgress();
                }
            }
        });
        binderInteractor.fetchBinderSummary(binder, null);
    }

    /**
     * The view is not cleared here; detachView does that separately.
     */
    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Acts only for binders whose social type is 0; for any other type nothing happens. Non-email
     * requests are resent directly without checking whether the address is in use.
     */
    @Override
    public void showInviteResult(boolean isEmail, final String email, final String phoneNumber) {
        if (binder.getSocialType() == 0) {
            if (!isEmail) {
                submitInvite(email, phoneNumber);
            } else {
                checkContact(isEmail, email, phoneNumber);
            }
        }
    }

    /**
     * Each channel flag is true exactly when its string is non-empty. For example, an empty email
     * and a phone number resend by phone only. Success finishes the view with true; failure passes
     * the error code to onSendFailed.
     */
    private void submitInvite(String email, String phoneNumber) {
        interactor.resendInvitation(contact, !StringUtils.isEmpty(email), !StringUtils.isEmpty(phoneNumber), new Callback<String>() {
            @Override
            public void onCompleted(String s) {
                if (view != null) {
                    view.finishWithResult(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.onSendFailed(errorCode);
                }
            }
        });
    }

    /**
     * The contact's details are updated first and the resend happens only after that update
     * succeeds, so the invitation goes to the new address.
     */
    private void inviteUnregistered(final String email, final String phoneNumber) {
        SessionManager.getInstance().getSessionInfo().updateUserEmailOrPhone(contact, email,
                true, phoneNumber, true, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        submitInvite(email, phoneNumber);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.onSendFailed(errorCode);
                        }
                    }
                });
    }

    @Override
    public boolean isInviteEnabled() {
        return SessionManager.getInstance().getChatManager().isInviteAllowed();
    }

    @Override
    public boolean isReassignEnabled() {
        return SessionManager.getInstance().getChatManager().isReassignAllowed();
    }
}
