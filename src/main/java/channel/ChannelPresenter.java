/*
 * Opens or creates chat channels with another user and checks whether an email or phone number
 * belongs to a registered member, reporting every outcome to a ChannelView. setData must run
 * first: it builds the interactor and member services and registers a chat listener that cleanup
 * removes, while attachView and detachView only set or clear the view. Each create path ends in
 * one of three results: an existing UserBinder goes straight to openChannel, a returned board id
 * is fetched through openBinder, or an error goes to showError. Callbacks test view for null
 * because results can arrive after detachView.
 */
package channel;

import android.text.TextUtils;

import core.AppContext;
import app.board.BinderFeatures;
import app.board.SessionManager;
import app.binder.client.LoggerProvider;
import app.callback.BinderService;
import app.callback.BinderService2;
import app.callback.Callback;
import app.callback.FeedServiceImpl;
import app.callback.MxTag;
import app.callback.ProfileInteractorImpl;
import app.callback.TeamManager;
import app.callback.UserRelationInteractorImpl;
import app.binder.model.GroupMember;
import app.binder.model.UserRelation;
import app.util.BinderUtil2;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.List;

public class ChannelPresenter implements Presenter<ChannelView, Void> {

    /**
     * Assigned only in setData and never null-checked, so checkEmailRegistered and
     * checkPhoneNumberRegistered need setData to have run.
     */
    private BinderService2 memberService;

    private ChannelView view;


    /**
     * Set in setData and cleared in cleanup; inviteUser and createChannelFromInput check it for
     * null, but the socialType 0 path of createChannelForUser calls it directly, so that path
     * needs setData to have run.
     */
    private UserRelationInteractorImpl channelService;

    /**
     * Scans the synced binders in order and returns the first active channel binder whose meet
     * info reports isMyself, whose social type matches and whose peer has the same user id, or
     * null when none matches. Binders without a peer are skipped, and TextUtils.equals treats two
     * null ids as equal.
     */
    private UserBinder findExistingBinder(UserRelation user, int socialType) {
        for (UserBinder binder : SessionManager.getInstance().getSyncManager().getUserBinders()) {
            if (!binder.isInactive()) {
                UserBase peer = BinderUtil2.getPeerOfBinder(binder);
                if (peer != null) {
                    if (BinderUtil2.isChannelBinder(binder)
                            && binder.getMeetInfo().isMyself() && binder.getSocialType() == socialType &&
                            TextUtils.equals(peer.getUserId(), user.getUserId())) {
                        return binder;
                    }
                }
            }
        }

        return null;
    }

    /**
     * When channelService is null, before setData or after cleanup, nothing is sent and the
     * callback is never invoked, so the view gets neither a result nor an error.
     */
    private void inviteUser(String email, String firstname, String lastname, String phoneNum, String userId, int type, final Callback<String> callback) {
        if (channelService != null) {
            channelService.createSocialChannel(email, firstname, lastname, phoneNum, userId, type, callback);
        }
    }

    /**
     * Loads the welcome text straight away, so showWelcomeMessage can reach the view during
     * attach.
     */
    public void attachView(ChannelView view) {
        this.view = view;
        loadWelcomeMessage();
    }

    /**
     * Uses the value of the first profile tag keyed "invitation_message"; if tags is null, no such
     * tag exists, or its value is null or empty, the localized default string is shown instead.
     * For example, a matching tag whose value is "" still falls back to the default.
     */
    void loadWelcomeMessage() {

        // get invitation_message
        List<MxTag> tags = ProfileInteractorImpl.getInstance().getTags();
        String welcomeMessage = null;
        if (tags != null) {
            for (MxTag tag : tags) {
                if ("invitation_message".equals(tag.getKey())) {
                    welcomeMessage = tag.getValue();
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(welcomeMessage)) {
            welcomeMessage = AppContext.getString(R.string.Welcome_Thank_you_for_accepting_my_invitation);
        }
        if (view != null) {
            view.showWelcomeMessage(welcomeMessage);
        }
    }

    /**
     * Turns a board id into a UserBinder through the user binders interactor, then hands the
     * binder to openChannel or the failure to showError; every path that yields only an id ends
     * here.
     */
    private void openBinder(String boardId){
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(boardId, new Callback<UserBinder>() {

            @Override
            public void onCompleted(UserBinder binder) {
                if (view != null) {
                    view.openChannel(binder);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showError(errorCode,message);
                }
            }
        });
    }

    /**
     * The id is looked up with memberService.loadBinderById; on error the view gets
     * showMemberCheckResult(null), so a failed lookup and a missing member look the same to the
     * view.
     */
    public void checkEmailRegistered(final String userId){
        Log.d("ChannelContract", "checkEmailRegistered(), email={}", userId);

        memberService.loadBinderById(userId, new Callback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember bizMember) {
                Log.i("ChannelContract", "checkEmailRegistered() onCompleted, bizGroupMember={}", bizMember);
                if (view != null) {
                    view.showMemberCheckResult(bizMember);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d("ChannelContract", "checkEmailRegistered() onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showMemberCheckResult(null);
                }
            }
        });
    }

    /**
     * Same contract as checkEmailRegistered, but it looks the member up with loadMiviBex.
     */
    public void checkPhoneNumberRegistered(final String userId){
        Log.d("ChannelContract", "checkPhoneNumberRegistered(), phoneNumber={}", userId);
        memberService.loadMiviBex(userId, new Callback<GroupMember>() {

            @Override
            public void onCompleted(GroupMember bizMember) {
                Log.i("ChannelContract", "checkPhoneNumberRegistered() onCompleted, bizGroupMember={}", bizMember);
                if (view != null) {
                    view.showMemberCheckResult(bizMember);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d("ChannelContract", "checkPhoneNumberRegistered() onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showMemberCheckResult(null);
                }
            }
        });
    }


    /**
     * Forwards chat manager change notifications to view.onDataChanged; it is added in setData and
     * removed only in cleanup, so after detachView it keeps firing but reaches no view.
     */
    BinderFeatures.BinderListener sessionListener = new BinderFeatures.BinderListener() {

        @Override
        public void onChanged() {
            if (view != null) {
                view.onDataChanged();
            }
        }
    };

    /**
     * The Void argument is ignored; both services are built here and channelService is initialised
     * with the shared logger before any call uses it.
     */
    @Override
    public void setData(Void v) {
        channelService = new UserRelationInteractorImpl();
        memberService = new TeamManager();
        channelService.init(LoggerProvider.getInstance(), null);
        SessionManager.getInstance().getChatManager().addListener(sessionListener);
    }

    @Override
    public void detachView() {
        // Only drops the view reference; the services and sessionListener stay registered until
        // cleanup.
        view = null;
    }

    @Override
    public void cleanup() {
        // Nulling channelService lets pending createFileFromUrl callbacks notice that cleanup ran
        // and stop.
        if (channelService != null) {
            channelService.cleanup();
            channelService = null;
        }
        SessionManager.getInstance().getChatManager().removeListener(sessionListener);
    }

    /**
     * Chooses among three routes. With a relation and socialType 0, the binder already tied to
     * that user id is opened, or, when none exists, getDownloadUrl returns an id that openBinder
     * fetches. With a relation and a non-zero socialType, findExistingBinder looks for a matching
     * channel before inviteUser creates one. Without a relation, inviteUser is called with the
     * UserBase fields. userObject must not be null.
     */
    public void createChannelForUser(final UserBase userObject, final int socialType, final String message) {
        Log.d("ChannelContract", "createChannel(), userObject={}, type={}", userObject, socialType);
        UserRelation userRelation = SessionManager.getInstance().getMeetingState().getRelationForUser(userObject.getUserId());
        Log.d("ChannelContract", "createChannel(),userRelation={}", userObject);
        if (userRelation != null) {
            if (socialType == 0) {
                UserBinder binder = SessionManager.getInstance().getSyncManager().getBinderByUserId(userRelation.getUserId());
                if (binder == null) {
                    // The string from getDownloadUrl serves both as the Binder2 object id and as
                    // the board id passed to openBinder.
                    channelService.getDownloadUrl(userRelation, false, new Callback<String>() {
                        @Override
                        public void onCompleted(String url) {
                            // With forwarding enabled, a FeedServiceImpl is pointed at the channel
                            // and a non-empty message is sent through leaveBinder; failures are
                            // only logged, and openBinder runs right after the send starts,
                            // without waiting for it.
                            if (SessionManager.getInstance().getSessionInfo().getGroup().isForwardMessageEnabled()) {
                                BinderService feedService = new FeedServiceImpl();
                                Binder2 binder2 = new Binder2();
                                binder2.setObjectId(url);
                                feedService.registerListener(binder2, null);
                                if (!TextUtils.isEmpty(message)) {
                                    feedService.leaveBinder(message, null, null, new Callback<Void>() {

                                        @Override
                                        public void onCompleted(Void result) {
                                            Log.i("ChannelContract", "forwardTextMessage: success");
                                        }

                                        @Override
                                        public void onError(int errorCode, String message) {
                                            Log.e("ChannelContract", "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                                        }
                                    });
                                }
                            }
                            openBinder(url);
                        }


                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.showError(errorCode,message);
                            }

                        }
                    });
                } else {
                    // Same forwarding step as the new-channel branch, keyed by the existing
                    // binder's board id; the binder is then opened directly without a fetch.
                    if (SessionManager.getInstance().getSessionInfo().getGroup().isForwardMessageEnabled()) {
                        BinderService feedService = new FeedServiceImpl();
                        Binder2 binder2 = new Binder2();
                        binder2.setObjectId(binder.getBoardId());
                        feedService.registerListener(binder2, null);
                        if (!TextUtils.isEmpty(message)) {
                            feedService.leaveBinder(message, null, null, new Callback<Void>() {

                                @Override
                                public void onCompleted(Void result) {
                                    Log.i("ChannelContract", "forwardTextMessage: success");
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e("ChannelContract", "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                                }
                            });
                        }
                    }

                    if (view != null) {
                        view.openChannel(binder);
                    }
                }
            } else {
                UserBinder binder = findExistingBinder(userRelation, socialType);
                Log.d("ChannelContract", "createChannel(), userBinder={}", binder);
                if (binder == null) {
                    // Passes the relation's contact details and user id; the id that comes back is
                    // fetched through openBinder.
                    inviteUser(userRelation.getEmail(), userRelation.getFirstName(), userRelation.getLastName(), userRelation.getPhoneNumber(), userRelation.getUserId(), socialType, new Callback<String>() {
                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.showError(errorCode,message);
                            }
                        }

                        @Override
                        public void onCompleted(String url) {
                            // jump binder
                            openBinder(url);
                        }
                    });
                } else {
                    if (view != null) {
                        view.openChannel(binder);
                    }
                }
            }
        } else {
            // No relation exists, so the invitation is built from the UserBase fields themselves.
            inviteUser(userObject.getEmail(), userObject.getFirstName(), userObject.getLastName(), userObject.getPhoneNumber(), userObject.getUserId(), socialType, new Callback<String>() {
                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.showError(errorCode,message);
                    }
                }

                @Override
                public void onCompleted(String url) {
                    openBinder(url);
                }
            });
        }
    }


    /**
     * A non-zero type invites the typed-in contact with no user id and stops there. Type 0 first
     * creates the relation through createFileFromUrl, then follows the same getDownloadUrl,
     * optional forward and openBinder steps as createChannelForUser. The message is forwarded only
     * on the type 0 path.
     */
    public void createChannelFromInput(String firstName, String lastName, final String email, final String phoneNum, final int type, final String message) {
        Log.d("ChannelContract", "createChannel(). firstName={}, lastName={}, email={}, phoneNum={}, type={}, msg={}", firstName, lastName, email, phoneNum, type, message);

        if (type != 0) {
            inviteUser(email, firstName, lastName, phoneNum, null, type, new Callback<String>() {
                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.showError(errorCode,message);
                    }

                }

                @Override
                public void onCompleted(String url) {
                    // jump to chat page
                    openBinder(url);

                }
            });
            return;
        }
        if (channelService != null) {
            channelService.createFileFromUrl(firstName, lastName, email, "", phoneNum, null, new Callback<UserRelation>() {
                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.showError(errorCode,message);
                    }
                }

                @Override
                public void onCompleted(final UserRelation user) {
                    // Stops quietly when no relation came back or cleanup ran while the request
                    // was pending, so the view is not called in those cases.
                    if (user == null || channelService == null) return;
                    channelService.getDownloadUrl(user, false, new Callback<String>() {
                        @Override
                        public void onCompleted(String url) {
                            if (SessionManager.getInstance().getSessionInfo().getGroup().isForwardMessageEnabled()) {
                                BinderService feedService = new FeedServiceImpl();
                                Binder2 binder2 = new Binder2();
                                binder2.setObjectId(url);
                                feedService.registerListener(binder2, null);
                                if (!TextUtils.isEmpty(message)) {
                                    feedService.leaveBinder(message, null, null, new Callback<Void>() {

                                        @Override
                                        public void onCompleted(Void result) {
                                            Log.i("ChannelContract", "forwardTextMessage: success");
                                        }

                                        @Override
                                        public void onError(int errorCode, String message) {
                                            Log.e("ChannelContract", "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                                        }
                                    });
                                }
                            }

                            // Opens the new channel whether or not forwarding is enabled and
                            // whatever the outcome of the message send.
                            openBinder(url);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.showError(errorCode,message);
                            }
                        }
                    });
                }
            });
        }

    }
}
