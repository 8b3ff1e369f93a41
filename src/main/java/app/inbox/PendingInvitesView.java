/*
 * Screen contract the presenter drives: it pushes invite and conversation lists, reports each
 * resend's success or failure status, and asks to open a per-binder editor.
 */
package app.inbox;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

import app.binder.model.GroupMember;

import java.util.List;

public interface PendingInvitesView extends BaseView {
    void showInvites(List<UserBinder> invites);

    void onResendFailed(int status, UserBinder binder);

    void setSent(UserBinder binder, boolean isSuccess);

    void showConversations(List<GroupMember> conversations);

    void openEditName(UserBinder binder);
}
