/*
 * View callbacks that MeetPresenter drives: member and host display, joined state, file-adding
 * progress and results, errors, contact search results and a file URL.
 */
package app.meet;

import app.binder.files.FlowView;
import app.binder.model.BoardUser;
import app.binder.model.Choice;

import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.UserBase;

import java.util.List;

public interface MeetView extends FlowView {

    /**
     * MeetPresenter passes hasEditPermission() as the flag from updateView and onMeetsUpdated, but
     * the past-members flag from refreshBinder.
     */
    void showBinderMembers(List<ResourceEntity> binderMembers, boolean showNewButton);

    void setMeetJoined(boolean meetJoined);

    void showMemberError();

    void clearMembers();

    void onMeetSaved();

    void showHost(BoardUser host);

    void showMeetMembers(List<UserBase> users);

    void onFilesAdded();

    void showAddFileProgress();

    void showError10(int errorCode, final String message);

    void showFileUrl(String url);

    void showContactResults(List<Choice> choices);
}
