/*
 * Declares what a dashboard presenter offers its DashboardView: registering and unregistering
 * connection status, progress and refresh, binder options, meeting and audio-call entry, and
 * dismissing the guide.
 */
package app.binders;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

import app.binder.model.UserRelation;

public interface DashboardPresenter extends Presenter<DashboardView, Void> {

    void registerConnectionStatus();

    void showProgress();

    void refreshItems();

    void unregisterConnectionStatus();

    void showBinderOptions(UserBinder item, UserRelation relation);

    void startScheduledMeet(UserBinder entity);

    void joinAudioCall(UserBinder entity);

    void joinMeet(UserBinder entity);

    void dismissGuide();
}
