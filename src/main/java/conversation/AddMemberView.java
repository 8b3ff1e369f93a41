/*
 * Presenter contract for adding members, bound to an AddMemberListener view and a UserBinder,
 * exposing invite and reassign availability.
 */
package conversation;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

public interface AddMemberView extends Presenter<AddMemberListener, UserBinder> {

    boolean isInviteEnabled();

    void showInviteResult(boolean success, String error, String code);

    boolean isReassignEnabled();

}
