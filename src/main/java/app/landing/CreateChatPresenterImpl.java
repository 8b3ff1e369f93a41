/*
 * Looks up a chat by id and invites the selected contacts into it, reporting the outcome to an
 * attached CreateChatView. setData must run before createGroupChat because it builds the
 * interactor. Every view call is skipped once detachView has cleared the view.
 */
package app.landing;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.callback.UserBinderInteractor;
import app.deeplink.InviteesConverter;

import java.util.List;

public class CreateChatPresenterImpl implements CreateChatPresenter {

    /**
     * Null after detachView; every callback checks it, so results that arrive after detach are
     * dropped.
     */
    private CreateChatView view;
    private UserBinderInteractor interactor;

    @Override
    public void attachView(CreateChatView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void setData(Void value) {
        interactor = InteractorFactory.getInstance().makeUserBindersInteractor();
    }

    @Override
    public void createGroupChat(final String binderId, final List<ContactInfo> selectedUsers) {
        interactor.fetchUserBinderById(binderId, new Callback<UserBinder>() {
            @Override
            public void onCompleted(final UserBinder binder) {
                Log.d("CreateChatPresenterImpl", "createGroupChat: success");
                InviteesVO invitees = InviteesConverter.toInvitees(selectedUsers);
                // With nothing to invite, for example an empty selection, the fetched chat is
                // reported as created at once and the progress indicator hidden.
                if (invitees == null || invitees.isEmpty()) {
                    if (view != null) {
                        view.hideProgress();
                        view.onChatCreated(binder);
                    }
                    return;
                }
                // Sends the invitations with the fixed arguments shown; on success the view gets
                // the same binder fetched above.
                interactor.inviteUser(binder, invitees, 200,
                        null, false, false, new Callback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                Log.v("CreateChatPresenterImpl", "inviteMembers() onCompleted");
                                if (view != null) {
                                    view.onChatCreated(binder);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e("CreateChatPresenterImpl", "inviteMembers() onError, errorCode={}, message={}", errorCode, errorMessage);
                                // A failed invite calls blockUser on the fetched chat before the
                                // view is told of the error.
                                interactor.blockUser(binder, null);
                                if (view != null) {
                                    view.onChatCreateFailed(errorCode, errorMessage);
                                }
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("CreateChatPresenterImpl", "createGroupChat: onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.onChatCreateFailed(errorCode, message);
                }
            }
        });
    }
}
