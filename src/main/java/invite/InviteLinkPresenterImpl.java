/*
 * Supplies invite links to an InviteLinkView, reading flags and names from the current session's
 * group. Internal invites use the group's invitation token, create one through tokenManager when
 * it is absent, and listen for group updates to re-render. Client invites use the user's QR token
 * or fetch one. Each token goes through renderLink, which calls checkAvailable for the session on
 * the app config interactor and builds the link with the returned flag. setData must run before
 * attachView, since attachView starts loadInviteLink, which uses the managers that setData
 * creates.
 */
package invite;

import com.belrazo.util.Log;

import app.binder.model.Group2;

import app.callback.Callback;
import app.callback.ContactLookupService;
import app.callback.AppConfigInteractorImpl;
import app.callback.BinderController;
import app.callback.ProfileInteractorImpl;

import app.deeplink.GroupJoinLinkHandler;

import app.board.SessionManager;

import util.StringUtils;

public class InviteLinkPresenterImpl
        implements InviteLinkPresenter, Group2.GroupListener {

    private static final String TAG = "d";

    /**
     * Both managers are assigned in setData, which must be called before attachView.
     */
    private BinderController tokenManager;
    private ContactLookupService webAppConfigManager;
    /**
     * Null until attachView and null again after cleanup. Every callback checks it, so results
     * that arrive late are dropped.
     */
    private InviteLinkView view;
    private boolean isInternal;

    private void fetchInviteToken(boolean needShowToast) {
        if (tokenManager != null) {
            tokenManager.createInviteToken(new Callback<String>() {
                @Override
                public void onCompleted(String oldToken) {
                    // The new token is rendered. When the refresh was started by the user, the
                    // view is also told to redraw its subtitle and show the snackbar.
                    renderLink(oldToken, needShowToast);
                    if (needShowToast && view != null) {
                        view.onInviteLinkRefreshed(true);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.d(TAG, "createUpdateInviteToken token failed: code={}, msg={}", i, s);
                    if (view != null) {
                        // needShowToast doubles as the isRefresh flag, so the retry in the error
                        // dialog repeats the same kind of request.
                        view.showInviteLinkError(i, needShowToast);
                    }
                }
            });
        }

    }

    @Override
    public void onGroupUpdated() {
        // Runs on any group change while registered. An empty token is ignored; otherwise the link
        // is re-rendered and the view redraws its subtitle without a snackbar.
        String inviteToken = SessionManager.getInstance().getSessionInfo().getGroup().getInvitationToken();
        if (!StringUtils.isEmpty(inviteToken)) {
            renderLink(inviteToken, false);
            if (view != null) {
                view.onInviteLinkRefreshed(false);
            }
        }
    }

    @Override
    public void onGroupSubscribed() {

    }

    @Override
    public void refreshInviteLink() {
        // Shows loading before requesting a new token. Passing true marks the request as started
        // by the user, for both the snackbar and the error retry.
        if (view != null) {
            view.showLoading();
        }
        fetchInviteToken(true);
    }

    @Override
    public void setData(Boolean isInternal) {
        // The Boolean is unboxed here, so passing null throws a NullPointerException.
        this.isInternal = isInternal;
        tokenManager = ProfileInteractorImpl.getInstance();
        webAppConfigManager = new AppConfigInteractorImpl();
    }

    @Override
    public void attachView(InviteLinkView view) {
        this.view = view;
        // Loading starts as soon as a view is attached.
        loadInviteLink();
    }

    @Override
    public void cleanup() {
        this.view = null;
        // Removes the group listener that internal loads add.
        SessionManager.getInstance().getSessionInfo().getGroup().removeListener(this);
    }

    @Override
    public void loadInviteLink() {
        if (isInternal) {
            // Registered on each internal load so later group changes re-render the link. cleanup
            // removes it.
            SessionManager.getInstance().getSessionInfo().getGroup().addListener(this);
            String token = SessionManager.getInstance().getSessionInfo().getGroup().getInvitationToken();
            if (view != null) {
                // Only internal loads show the loading state. Client loads leave the view as it is
                // until a link or an error arrives.
                view.showLoading();
            }
            if (!StringUtils.isEmpty(token)) {
                renderLink(token, false);
            } else {
                fetchInviteToken(false);
            }
        } else {
            // Client invites use the QR token from the profile's binder info and fetch one only
            // when it is empty.
            String token = tokenManager.getBinderInfo().getQrToken();
            if (StringUtils.isEmpty(token)) {
                tokenManager.fetchSessionKey(new Callback<String>() {
                    @Override
                    public void onError(int i, String s) {
                        Log.d(TAG, "retrieve token failed: code={}, msg={}", i, s);
                        if (view != null) {
                            view.showInviteLinkError(i, false);
                        }
                    }

                    @Override
                    public void onCompleted(String s) {
                        renderLink(s, false);
                    }
                });
            } else {
                renderLink(token, false);
            }
        }
    }

    private void renderLink(String token, boolean needShowToast) {
        webAppConfigManager.checkAvailable(webAppConfigManager.getSessionId(), new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                // When link invites are disabled for the group, the result is dropped and the view
                // is left as it is.
                if (!isInviteLinkEnabled()) return;
                if (view != null) {
                    if (isInternal) {
                        // Internal and client links use different builders, and the availability
                        // flag is passed through to both.
                        view.showInviteLink(GroupJoinLinkHandler.buildRemoveInviteLink(token, aBoolean));
                    } else {
                        view.showInviteLink(GroupJoinLinkHandler.buildInviteLink(token, aBoolean));
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.w(TAG, "fetchWebAppConfig failed: code={}, msg={}", i, s);
                if (view != null) {
                    // Config failures are reported with the original request's kind, so the dialog
                    // retry calls refreshInviteLink after a failed refresh.
                    view.showInviteLinkError(i, needShowToast);
                }
            }
        });
    }

    /**
     * 是否开启链接邀请用户功能
     */
    @Override
    public boolean isInviteLinkEnabled() {
        return SessionManager.getInstance().getSessionInfo().getGroup().isSecureTokenUrlEnabled();
    }

    /**
     * 是否已经生成了邀请用户链接
     */
    @Override
    public boolean hasInviteLink() {
        // Checks the group invitation token even for client invites, which take their link from a
        // different token.
        return !StringUtils.isEmpty(SessionManager.getInstance().getSessionInfo().getGroup().getInvitationToken());
    }

    /**
     * 获取portal名称
     */
    @Override
    public String getOrgName() {
        return SessionManager.getInstance().getSessionInfo().getGroup().getName();
    }

    /**
     * 获取用户名
     */
    @Override
    public String getInviterName() {
        return ProfileInteractorImpl.getInstance().getBinderInfo().getName();
    }

    @Override
    public void detachView() {

    }

    @Override
    public boolean isQrCodeEnabled() {
        return SessionManager.getInstance().getSessionInfo().getGroup().isQrCodeEnabled();
    }

    @Override
    public String getPortalUrl() {
        // Returns the group's brand name value. Callers treat an empty value as having no portal
        // URL.
        return SessionManager.getInstance().getSessionInfo().getGroup().getOrgBrandName();
    }

    @Override
    public void onError(int i, String s) {

    }
}
