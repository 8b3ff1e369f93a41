package conversation;

import app.binder.model.TeamGroup;
import app.callback.Callback;
import app.callback.UserBinderInteractorImpl;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.util.Log;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies a conversation under a new name (DUPLICATE_BOARD), then invites the picked contacts into
 * the copy (BOARD_INVITE), and tells the result view.
 */
public class DuplicateConversationPresenter {

    private static final String TAG = "DuplicateConversationPresenter";

    private UserBinderInteractorImpl interactor;
    private DuplicateConversationResultView view;

    /**
     * null uses the default user binder interactor.
     */
    public void initInteractor(UserBinderInteractorImpl interactor) {
        this.interactor = interactor != null ? interactor : new UserBinderInteractorImpl();
    }

    public void setView(DuplicateConversationResultView view) {
        this.view = view;
    }

    public void copyConversation(UserBinder binder, String name, List<ContactInfo> contacts) {
        if (interactor == null) {
            initInteractor(null);
        }
        interactor.updateUserBinder(binder, name, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder copy) {
                InviteesVO invitees = buildInvitees(contacts);
                if (copy == null || invitees.getUserIds().isEmpty() && invitees.getTeamIds().isEmpty() && invitees.getEmails().isEmpty()) {
                    onDuplicated(copy);
                    return;
                }
                interactor.inviteUser(copy, invitees, 200, null, false, true, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        onDuplicated(copy);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "inviteUser: errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            view.onError(errorCode, message);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "copyConversation: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.onError(errorCode, message);
                }
            }
        });
    }

    private void onDuplicated(UserBinder copy) {
        if (view != null) {
            view.onDuplicated(copy);
        }
    }

    /**
     * Each contact goes in by user id, else team id, else email, as the chat settings invite does.
     */
    private static InviteesVO buildInvitees(List<ContactInfo> contacts) {
        InviteesVO invitees = new InviteesVO();
        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        invitees.setEmails(emails);
        invitees.setUserIds(userIds);
        invitees.setTeamIds(teamIds);
        invitees.setEntityIds(new ArrayList<>());
        if (contacts == null) {
            return invitees;
        }
        for (ContactInfo contact : contacts) {
            Object item = contact.getItem();
            if (item instanceof UserBase && !StringUtils.isEmpty(((UserBase) item).getUserId())) {
                if (!((UserBase) item).isMyself()) {
                    userIds.add(((UserBase) item).getUserId());
                }
            } else if (item instanceof TeamGroup && !StringUtils.isEmpty(((TeamGroup) item).getTeamId())) {
                teamIds.add(((TeamGroup) item).getTeamId());
            } else if (!StringUtils.isEmpty(contact.getEmail())) {
                emails.add(contact.getEmail());
            }
        }
        return invitees;
    }
}
