/*
 * Callbacks the share presenter uses to show the participant roster and its incremental changes,
 * share links, errors and the recording state.
 */
package app.livechat;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.meetsdk.RosterEntry;

import java.util.List;

public interface ShareView extends BaseView {
    void setListItems(List<RosterEntry> data);

    void showShareLink(String shareLink, String name, BinderFile file);

    void showError22(int code, String message);

    void addParticipants(List<RosterEntry> participant);

    void removeParticipants(List<RosterEntry> participant);

    void updateParticipants(List<RosterEntry> participant);

    void setRecording(boolean enable);
}
