package conversation;

import app.binder.model.GroupMember;
import app.binder.model.UserRelation;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.ui.base.BaseView;

/**
 * View callbacks that the add-member presenter drives: the final result, send errors, and an
 * email or phone number already in use.
 */
public interface AddMemberListener extends BaseView {

    void finishWithResult(boolean success);

    void showEmailInUse(GroupMember member);

    void onSendFailed(int errorCode);

    void onTeamMemberResult(Binder2 binder, UserRelation relation);

    void showPhoneNumberInUse(GroupMember member);

}
