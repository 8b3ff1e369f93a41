/*
 * Callbacks through which ChatPresenter and its sync callbacks drive the chat screen: progress and
 * error display, member lists, presence, call and invite results, flow cancellation, and
 * refreshView for binder and connection events.
 */
package conversation;

import app.binder.model.BoardUser;
import app.callback.PresenceInteractor;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface ChatView extends BaseView {
    void showCallProgress();

    void showCallError();

    void showInviteProgress();

    void onMeetingReady();

    void showMembersWithBinder(List<BoardUser> members, Binder2 binder2);

    void showMemberList(List<BoardUser> members);

    void showPresence(PresenceInteractor.PresenceData data);

    void onCallPeerReady(BoardUser member);

    void onInviteSent(String mMeetId);

    void onFlowCancelled();

    /**
     * ChatPresenter.onSubscribeEvent calls each of these for the matching ItemPayload type.
     */
    void onCallEvent228();

    void onCallEvent229();

    void onCallEvent230();

    void onCallEvent231();

    void refreshView();
}
