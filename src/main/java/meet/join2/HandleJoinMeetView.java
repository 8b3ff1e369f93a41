/*
 * Callbacks the join-meet presenter drives: a loaded meet, a group, a generic load error, a meet
 * not found, or a login prompt.
 */
package meet.join2;

import app.binder.model.Group2;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

public interface HandleJoinMeetView extends BaseView {
    void onMeetLoaded(UserBinder userBinder);

    void showLoadError();

    void showGroup(Group2 group2);

    void showMeetNotFound();

    void showLoginPrompt();
}
