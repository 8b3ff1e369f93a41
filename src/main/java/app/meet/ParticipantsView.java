/*
 * Callbacks a participants presenter uses to show members, redraw after presence changes and close
 * the screen.
 */
package app.meet;

import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface ParticipantsView extends BaseView {
    void showParticipants(List<MemberItem> members);
    void onPresenceUpdated(List<MemberItem> updatedMembers);
    void onClose();
}
