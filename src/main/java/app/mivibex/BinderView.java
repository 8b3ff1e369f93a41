/*
 * Declares what a binder screen must support on top of the StatusView contract. This covers
 * toggling call audio and video, and showing binder content such as pages, files, signatures,
 * templates and members. It also covers reporting invite and call outcomes, switching tabs,
 * progress indicators and editability. Callers pass entities and plain values; the interface holds
 * no state.
 */
package app.mivibex;

import com.belrazo.binder.model.entity.BaseTaskEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.ui.vo.EntityVO;

import app.binder.model.FeedItem;
import app.binder.model.BoardUser;

import app.addfile.StatusView;

import java.util.ArrayList;

public interface BinderView extends StatusView {

    void setVideoEnabled(boolean enabled);

    void setAudioMuted(boolean muted);

    void showSignature(SignatureFile signatureFile);

    void showTemplate(TaskEntity taskEntity);

    void showMember(FeedItem memberVO);
    void showInvite(BaseTaskEntity todo);
    void onCallPeerReady(BoardUser user);
    void showDetails(BinderFeed binderFeed);

    void showInviteSent();
    void hideLoading();
    void notifyDataChanged();
    void refreshUi();

    /**
     * showPage takes a page entity and showFile takes a binder file. The two are not
     * interchangeable.
     */
    void showPage(PageEntity pageEntity);
    void showFile(BinderFile binderFile);
    /**
     * Pages are located by a long id here and by an int position in selectPage().
     */
    void scrollToPage(long id);
    void selectPage(int index);

    void openLiveMeet(String title);
    void showSubtitle(String subtitle);
    /**
     * Takes the last item text together with the unread count as one update.
     */
    void showUnreadCount(String lastItem, long count);

    void showHint(String message);
    /**
     * Receives the numeric error code together with its message.
     */
    void onInviteSentFailed(int errorCode, String message);

    void selectActionsTab();
    void finishActivity();

    void onBinderReady();
    void showCallError();
    void setEditable(boolean editable);
    void showEntities(ArrayList<EntityVO> entityVOs);
    void selectChatTab();
    void setProgressVisible(boolean visible);
    void showConnectingProgress();
    void refreshBinderInfo();
    void onBinderUpToDate();
    void showStartingProgress();
}
