package app.deeplink;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.client.LoggerProvider;
import app.binder.model.GroupMember;
import app.binder.model.UserRelation;
import app.board.BinderCache;
import app.board.SessionManager;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.callback.TeamManager;
import app.callback.UserBinderInteractorImpl;
import app.callback.UserRelationInteractorImpl;
import link.BaseLinkHandler;
import config.AppConfig;
import core.AppContext;

import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Handles invite links whose action is invite, qr_invite or rm_invite (any case) and whose token
 * is non-empty. It also holds static helpers that build those links and show the related dialogs.
 */
public final class GroupJoinLinkHandler extends BaseLinkHandler {
    static final String TAG = "h";

    /**
     * Every outcome of resolveGroupInvite calls hideProgress first. It then calls exactly one of
     * onJoined, onFailed or onSelfInvite.
     */
    public interface JoinCallback {
        void onJoined(@NonNull String boardId);

        void onFailed(int code);

        void onSelfInvite();

        void hideProgress();

        void showProgress();
    }

    public interface GroupJoinView extends BaseLinkHandler.LinkCallback {
        void showLoginRequired();

        /** A client link/QR code, which can't be joined. */
        default void showUnsupportedLink() {
            showInvalidLink();
        }

        /** The org of the link could not be read. */
        default void showLoadError() {
            showError();
        }

        void showJoinWithMember(@NonNull String host, @Nullable String token, GroupMember member);

        void showJoinInvite(@NonNull String host, @NonNull String token);
    }

    final GroupJoinView view;

    /**
     * Resolves the member behind the token and ends up in a binder shared with that member. The
     * listener may be null; the lookups still run but nobody is told the result.
     */
    public static void resolveGroupInvite(@NonNull String token, JoinCallback listener) {
        TeamManager teamManager = new TeamManager();
        if (listener != null) {
            listener.showProgress();
        }
        teamManager.createBinder(null, token, new Callback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember groupMember) {
                CurrentUser currentUser = ProfileInteractorImpl.getInstance().getBinderInfo();
                // No member for the token is reported as onFailed(100).
                if (groupMember == null) {
                    if (listener != null) {
                        listener.hideProgress();
                        listener.onFailed(100);
                    }
                } else if (groupMember.isMyself()) {
                    if (listener != null) {
                        listener.hideProgress();
                        listener.onSelfInvite();
                    }
                } else {
                    // Internal users get a binder made directly with the member. Everyone else
                    // goes through a user relation.
                    if (ProfileInteractorImpl.getInstance().getBinderInfo().isInternalUser()) {
                        openOrCreateBinder(groupMember, currentUser);
                    } else {
                        lookupRelation(groupMember);
                    }
                }
            }

            private void lookupRelation(GroupMember groupMember) {
                SessionManager session = SessionManager.getInstance();
                // A relation already known locally skips the server lookup.
                UserRelation relation = session.getPageManager().findContact(groupMember.getUserId());
                if (relation != null) {
                    openRelation(relation);
                    return;
                }

                UserRelationInteractorImpl relationInteractor = new UserRelationInteractorImpl();
                relationInteractor.init(LoggerProvider.getInstance(), null);
                relationInteractor.getFileEntry(token, new Callback<Map.Entry<UserRelation, String>>() {
                    @Override
                    public void onCompleted(Map.Entry<UserRelation, String> relationStringEntry) {
                        openRelation(relationStringEntry.getKey());
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (listener != null) {
                            listener.hideProgress();
                            // Error mapping used on every failure path of this flow: code 3000 is
                            // reported as 200, any other code as 100.
                            listener.onFailed(code == 3000 ? 200 : 100);
                        }
                    }
                });
            }

            private void openOrCreateBinder(GroupMember groupMember, UserBase currentUser) {
                SessionManager session = SessionManager.getInstance();
                // An existing binder with this user is reused, so a repeated join never creates a
                // second one.
                UserBinder binder = session.getSyncManager().findByUserId(groupMember.getUserId());
                if (binder != null) {
                    if (listener != null) {
                        listener.hideProgress();
                        listener.onJoined(binder.getBoardId());
                    }
                } else {
                    InviteesVO invitees = new InviteesVO();
                    // The new binder's invitees are exactly the member and the current user.
                    invitees.setUserIds(Arrays.asList(groupMember.getUserId(), currentUser.getUserId()));
                    UserBinderInteractorImpl binderInteractor = new UserBinderInteractorImpl();
                    binderInteractor.createFromInvitees(invitees, false, new Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder userBinder) {
                            if (listener != null) {
                                listener.hideProgress();
                                listener.onJoined(userBinder.getBoardId());
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            if (listener != null) {
                                listener.hideProgress();
                                listener.onFailed(code == 3000 ? 200 : 100);
                            }
                        }
                    });
                }
            }

            private void openRelation(@NonNull UserRelation relation) {
                BinderCache binderCache = SessionManager.getInstance().getSyncManager();
                // Prefers the first valid binder for the relation's user and falls back to any
                // binder found by that user id.
                UserBinder binder = binderCache.findFirstValidBinder(relation.getUserId());
                if (binder == null) {
                    binder = binderCache.findByUserId(relation.getUserId());
                }

                if (binder != null) {
                    if (listener != null) {
                        listener.hideProgress();
                        listener.onJoined(binder.getBoardId());
                    }
                } else {
                    UserRelationInteractorImpl relationInteractor = new UserRelationInteractorImpl();
                    relationInteractor.init(LoggerProvider.getInstance(), null);
                    String invitation = AppUiUtils.getInvitationMessage();
                    boolean noReplyNeedList = false;
                    relationInteractor.createFileUrl(relation, invitation, noReplyNeedList, new Callback<String>() {
                        @Override
                        public void onCompleted(String boardId) {
                            if (listener != null) {
                                listener.hideProgress();
                                listener.onJoined(boardId);
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            if (listener != null) {
                                listener.hideProgress();
                                listener.onFailed(code == 3000 ? 200 : 100);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (listener != null) {
                    listener.hideProgress();
                    listener.onFailed(errorCode == 3000 ? 200 : 100);
                }
            }
        });
    }


    public static void dispatchUri(@NonNull Context context, @NonNull Uri uri) {
        final MepClientInternal.UriListener listener = MepClientInternal.getUriListener();
        if (listener != null) {
            listener.onUriReceived(uri);
        }
    }

    /**
     * True only when the path is /groupjoin, optionally prefixed by /universal. The prefix check
     * is case-sensitive; the rest is compared ignoring case.
     */
    public static boolean isGroupJoinLink(@NonNull Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        if (path.startsWith("/universal")) {
            // "/universal" is 10 characters long, so "/universal/groupjoin" becomes "/groupjoin".
            path = path.substring(10);
        }

        if (!"/groupjoin".equalsIgnoreCase(path)) {
            Log.d(TAG, "This is not group join link, path[{}] not matched!", path);
            return false;
        }
        return true;
    }

    public static boolean isQrInviteAction(@NonNull Uri uri) {
        String action = uri.getQueryParameter("action");
        return "qr_invite".equalsIgnoreCase(action);
    }

    public static boolean isRemoveInviteAction(@NonNull Uri uri) {
        String action = uri.getQueryParameter("action");
        return "rm_invite".equalsIgnoreCase(action);
    }

    /**
     * A missing action or token parameter is null, which fails both checks, so such links are
     * rejected.
     */
    public static boolean isInviteLink(@NonNull Uri uri) {
        String action = uri.getQueryParameter("action");
        if (!"qr_invite".equalsIgnoreCase(action)
            && !"invite".equalsIgnoreCase(action)
            && !"rm_invite".equalsIgnoreCase(action)) {
            return false;
        }

        String token = uri.getQueryParameter("token");
        if (TextUtils.isEmpty(token)) {
            return false;
        }

        return true;
    }

    /**
     * For example, base "B" and token "T" give "B/groupjoin?action=invite&token=T". With universal
     * set it is "B/universal/groupjoin?action=invite&token=T&universal=true". The token is
     * inserted as given, so it must already be valid inside a query string.
     */
    public static String buildInviteLink(@NonNull String token, boolean universal) {
        String hostName = AppContext.getInstance().getConfig().getProvider().getBaseUrl();
        return String.format(Locale.getDefault(),
            universal ? "%s/universal/groupjoin?action=invite&token=%s&universal=true" : "%s/groupjoin?action=invite&token=%s",
            hostName, token);
    }

    /**
     * Same shape as buildInviteLink, with action=qr_invite.
     */
    public static String buildQrInviteLink(@NonNull String token, boolean universal) {
        String hostName = AppContext.getInstance().getConfig().getProvider().getBaseUrl();
        return String.format(Locale.getDefault(),
            universal ? "%s/universal/groupjoin?action=qr_invite&token=%s&universal=true" : "%s/groupjoin?action=qr_invite&token=%s",
            hostName, token);
    }

    /**
     * Same shape as buildInviteLink, with action=rm_invite.
     */
    public static String buildRemoveInviteLink(@NonNull String token, boolean universal) {
        String hostName = AppContext.getInstance().getConfig().getProvider().getBaseUrl();
        return String.format(Locale.getDefault(),
            universal ? "%s/universal/groupjoin?action=rm_invite&token=%s&universal=true" : "%s/groupjoin?action=rm_invite&token=%s",
            hostName, token);
    }

    public static void showInvalidLinkDialog(@NonNull Context context, boolean isQrCode, MXAlertDialog.OnButtonClickListener listener) {
        int titleId = isQrCode ? R.string.Invalid_QR_Code : R.string.Invalid_Link;
        int messageId = isQrCode ? R.string.We_were_unable_to_read_or_recognize_this_QR_code : R.string.We_could_not_recognize_this_link;
        String title = context.getResources().getString(titleId);
        String message = context.getResources().getString(messageId);
        MXAlertDialog.showAlert(context, title, message, R.string.Dismiss, listener);
    }

    /**
     * The brand name is only shown in single-account mode and only when it is non-empty. Otherwise
     * the generic app wording is used.
     */
    public static void showQrCodeWrongAppDialog(@NonNull Context context, @Nullable DialogInterface.OnClickListener listener) {
        SessionManager session = SessionManager.getInstance();
        String brandName = session.getSessionInfo().getCurrentGroup().getBrandName();
        boolean ssrc = AppConfig.isMultiAccountMode();

        String title = context.getResources().getString(R.string.Not_Recognized);
        String message = (!ssrc && !TextUtils.isEmpty(brandName)) ?
            context.getResources().getString(R.string.QR_code_must_be_from_x, brandName) :
            context.getResources().getString(R.string.QR_code_must_be_from_this_app);

        UiUtils.showTextAlertDialog(context, title, message, R.string.Dismiss, listener, 0, null);
    }

    public static void showInvalidQrDialog(@NonNull Context context, @Nullable DialogInterface.OnClickListener listener) {
        UiUtils.showAlertDialog(context, R.string.Invalid_QR_Code, R.string.We_were_unable_to_read_or_recognize_this_QR_code,
            R.string.Dismiss, listener, 0, null, false);
    }

    public GroupJoinLinkHandler(@NonNull Uri uri, @NonNull GroupJoinView view) {
        super(uri);
        this.view = view;
    }

    @Override
    public boolean canHandle() {
        return isInviteLink(mUri);
    }

    /**
     * Step one of a chain: fetch the group for the link's host. UserLookupCallback then looks up
     * the token's member, and GroupMemberLookupCallback picks the screen. The progress shown here
     * is hidden by those callbacks.
     */
    @Override
    public void handleLink() {
        String token = mUri.getQueryParameter("token");
        view.showProgress();

        String host = mUri.getHost();
        SessionManager session = SessionManager.getInstance();
        session.getSessionInfo().fetchGroup(host, new UserLookupCallback(this, host, token));
    }
}
