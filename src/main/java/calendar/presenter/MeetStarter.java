/*
 * Starts a meeting from an activity by acting as the view for a MeetInvitePresenter. It builds the
 * presenter in its constructor and, on launch, hands it the title, call target, request and
 * contacts. It turns the presenter's callbacks into progress HUDs, toasts and navigation to a live
 * meeting or a call.
 */
package calendar.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.UserImpl;

import app.call.CallLauncher;
import app.callback.ProfileInteractorImpl;

import core.AppContext;

import java.util.List;

public class MeetStarter implements InviteView {

    private Activity activity;
    private String title;
    private CallLauncher.CallRequest meetParams;
    private List<ContactInfo> contacts;
    private InviteeContactsView scheduler;

    public MeetStarter(Activity activity, String title, CallLauncher.CallRequest meetParams, List<ContactInfo> contacts) {
        this.activity = activity;
        // A null title defaults to the _Meet string formatted with the current user's name; start
        // always passes null here.
        if (title == null) {
            title = AppContext.formatString(R.string._Meet, ProfileInteractorImpl.getInstance().getBinderInfo().getName());
        }
        this.title = title;
        this.meetParams = meetParams;
        this.contacts = contacts;
        // The presenter gets null data and this object as its view before launch can call it.
        scheduler = new MeetInvitePresenter();
        scheduler.setData(null);
        scheduler.attachView(this);
    }

    @Override
    public void onStartMeeting() {
        // The request's options and flags are handed to LiveMeetManager before the live meeting
        // screen is opened.
        LiveMeetManager.getInstance().applyMeetFlags1(meetParams.options, meetParams.flags);
        BinderNavigator.navigateToLiveMeet(AppContext.getContext(), null);
    }

    @Override
    public void startCall(UserBase pi) {
        Bundle args = new Bundle();
        // The peer is wrapped in UserImpl so it can go into the bundle as a parcelable under
        // call_peer_user.
        UserImpl ui = new UserImpl(pi);
        args.putParcelable("call_peer_user", ui);
        BinderNavigator.navigateToMeet(activity.getApplicationContext(), null, args);
    }


    public static void start(Activity activity, CallLauncher.CallRequest meetParams, List<ContactInfo> contacts) {
        // A null activity ends the call without creating the starter or its presenter.
        if (activity == null) return;
        MeetStarter starter = new MeetStarter(activity, null, meetParams, contacts);
        starter.launch();
    }


    public void launch() {
        scheduler.inviteContacts(title, meetParams.target, meetParams, contacts);
    }

    @Override
    public void showProgress() {
        ProgressHudManager.showProgress(activity);
    }

    @Override
    public void hideProgress() {
        ProgressHudManager.dismiss2();
    }

    @Override
    public void showConnecting() {
        ProgressHudManager.showProgress(activity, AppContext.getString(R.string.Connecting));
    }

    @Override
    public void showStarting() {
        ProgressHudManager.showProgress(activity, AppContext.getString(R.string.Starting));
    }

    @Override
    public void showError(String errMsg) {
        Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Invitee and contact updates are ignored by this view.
     */
    @Override
    public void onInvitees(List<ContactInfo> contacts) {
    }

    @Override
    public void onContactsUpdated(List<ContactInfo> contacts) {
    }

    @Override
    public void onClose() {
        ProgressHudManager.dismissForContext(activity);
    }
}
